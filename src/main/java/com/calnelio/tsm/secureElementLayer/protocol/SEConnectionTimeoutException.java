/*
 * Thrown when waiting for access to the SE runs out of time; it can be built with no details, with
 * a message, or around the exception that ended the wait.
 */
package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SE에 접근 대기 시간이 초과되었을 경우 throw되는 Exception.
 */
public class SEConnectionTimeoutException extends SEException {
   private static final long serialVersionUID = 1L;

   public SEConnectionTimeoutException() {}
   public SEConnectionTimeoutException(String detailMessage) {
      super(detailMessage);
   }
   public SEConnectionTimeoutException(Exception exception) {
      super(exception);
   }
}
