package com.calnelio.tsm.serviceactivation.manager;

/**
 * 지정된 applet/object 가 없다는 예외처리
 * @category Objects
 */
public class ServiceNotFoundException extends ServiceActivationException {
    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException() {}
    /**
     * Inherits a reason of -1 and null conflicting AIDs from the parent.
     */
    public ServiceNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
