/*
 * Base checked exception for the SE layer; SEConnectionException and SEHardwareAbsentException
 * extend it, so one catch handles all three.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SEConnectionLibrary에서 발생할 수 있는 Exception들의 최상위 Class.
 */
public class SEException extends Exception {
   private static final long serialVersionUID = 1L;

   public SEException() {}
   public SEException(String detailMessage) {
      super(detailMessage);
   }

   public SEException(Throwable exception) {
      super(exception);
   }
}
