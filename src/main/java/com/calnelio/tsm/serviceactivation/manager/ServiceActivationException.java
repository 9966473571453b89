/*
 * Checked exception for applet management errors that carries an integer reason and an optional
 * array of conflicting AIDs; its subclasses include ControllerNotFoundException and
 * PINVerificationFailedException.
 */
package com.calnelio.tsm.serviceactivation.manager;

/**
 * Applet manage 시 오류가 발생할 경우 발생하는 예외처리 class 
 * @category Objects
 */
public class ServiceActivationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Every constructor without a reason argument sets this to -1.
     */
    private final int reason;
    private final String[] conflictingAids;

    public ServiceActivationException() {
    	reason = -1;
    	conflictingAids = null;
    }
    public ServiceActivationException(String detailMessage) {
    	super(detailMessage);
    	reason = -1;
    	conflictingAids = null;
    }
    public ServiceActivationException(String detailMessage, int reason) {
		super(detailMessage);
		this.reason = reason;
    	conflictingAids = null;
	}
    public ServiceActivationException(String detailMessage, int reason, String[] conflictingAids) {
		super(detailMessage);
		this.reason = reason;
		this.conflictingAids = conflictingAids;
	}
    public ServiceActivationException(Throwable throwable) {
    	super(throwable);
    	reason = -1;
    	conflictingAids = null;
    }
	public int getReason() {
		return reason;
	}
	/**
	 * Returns the stored array itself, so caller changes show in the exception; it is null unless
	 * the four-argument constructor was given an array.
	 */
	public String[] getConflictingAids() {
		return conflictingAids;
	}
}
