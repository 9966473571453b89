package com.calnelio.tsm.serviceactivation.manager;

/**
 * Contactless applet 의 상태.
 * @category Objects
 */
public enum ContactlessStatus {
	STATUS_UNKNOWN,
	STATUS_ACTIVATED,
	STATUS_DEACTIVATED
}
