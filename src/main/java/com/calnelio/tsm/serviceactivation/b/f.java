package com.calnelio.tsm.serviceactivation.b;

import com.calnelio.tsm.serviceactivation.manager.AppletStatus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process's one applet status holder: AppletStatus by AID, filled by the controllers when
 * they read the card and cleared by AppletStatusManager.release().
 */
public final class f {
	private static final f instance = new f();
	private final Map<String, AppletStatus> statusList = new LinkedHashMap<>();

	public static f b() {
		return instance;
	}

	public Map<String, AppletStatus> a() {
		return statusList;
	}
}
