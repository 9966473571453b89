package com.calnelio.tsm.securecommand.exception;

/**
 * Secure session 처리 중 오류가 발생할 경우 발생하는 예외.
 */
public class SecureSessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecureSessionException() {}
    public SecureSessionException(String detailMessage) {
        super(detailMessage);
    }
}
