package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SE에 대한 연결 문제가 발생할 경우 throw되는 Exception.
 */
public class SEConnectionException extends SEException {
   private static final long serialVersionUID = 1L;

   public SEConnectionException() {}
   public SEConnectionException(String detailMessage) {
      super(detailMessage);
   }

   /**
    * Wraps the cause; getMessage() then returns the cause's toString().
    */
   public SEConnectionException(Exception exception) {
      super(exception);
   }
}
