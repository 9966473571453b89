/*
 * Checked exception for a failed certificate check, built either with no message or with a detail
 * message.
 */
package com.calnelio.tsm.securecommand.exception;

/**
 * 인증서 확인에 실패할 경우 발생하는 예외.
 */
public class ApplicationCertificateException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApplicationCertificateException() {}
    public ApplicationCertificateException(String detailMessage) {
        super(detailMessage);
    }
}
