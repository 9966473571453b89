package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SEConnectionManager에 getSESession() 메소드로 연결하고자 하는 보안환경(SIM, eSE, ...)이 없을 경우 발생하는
 * Exception.
 */
public class SEHardwareAbsentException extends SEException {
   private static final long serialVersionUID = 1L;

   public SEHardwareAbsentException() {}
   public SEHardwareAbsentException(String detailMessage) {
      super(detailMessage);
   }

   /**
    * Wraps the cause; its toString() becomes this exception's message.
    */
   public SEHardwareAbsentException(Exception exception) {
      super(exception);
   }

}
