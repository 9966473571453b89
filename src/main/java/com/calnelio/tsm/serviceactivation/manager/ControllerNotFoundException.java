package com.calnelio.tsm.serviceactivation.manager;

/**
 * Controller를 찾지 못할 경우 발생하는 예외처리 class
 * @category Objects
 */
public class ControllerNotFoundException extends ServiceActivationException {
    private static final long serialVersionUID = 1L;

    public ControllerNotFoundException() {   }
    
    /**
     * Uses the parent's message constructor, so getReason() returns -1 and getConflictingAids()
     * returns null.
     */
    public ControllerNotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
