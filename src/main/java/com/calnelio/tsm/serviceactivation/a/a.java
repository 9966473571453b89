/*
 * Maps AppletStatusManager's controller type numbers to controller objects, and checks a
 * controller's type. The first a() builds a GlobalPlatformController for each of five listed
 * types, so those types differ only by the number the object stores. Any other number raises
 * ControllerNotFoundException. The second a() is true only for a GlobalPlatformController whose
 * getType() equals the given number, so null or any other controller class gives false.
 */
package com.calnelio.tsm.serviceactivation.a;

import android.content.Context;

import com.calnelio.tsm.serviceactivation.controller.AppletListController;
import com.calnelio.tsm.serviceactivation.controller.GlobalPlatformController;
import com.calnelio.tsm.serviceactivation.manager.AppletStatusManager;
import com.calnelio.tsm.serviceactivation.manager.ControllerNotFoundException;

/**
 * Creates the controllers that AppletStatusManager registers and tells their types apart.
 */
public final class a {

	public static AppletListController a(int controllerType, String seInstance, String aid, Context context)
			throws ControllerNotFoundException {
		switch (controllerType) {
		case AppletStatusManager.CONTROLLER_TYPE_PPSE_INTERNAL:
		case AppletStatusManager.CONTROLLER_TYPE_PPSE_EXTERNAL:
		case AppletStatusManager.CONTROLLER_TYPE_MIFARE_V1:
		case AppletStatusManager.CONTROLLER_TYPE_MIFARE_V2:
		case AppletStatusManager.CONTROLLER_TYPE_CRS_SAMSUNG:
			return new GlobalPlatformController(controllerType, seInstance, aid);
		default:
			throw new ControllerNotFoundException("Unknown controller type: " + controllerType);
		}
	}

	public static boolean a(int controllerType, AppletListController controller) {
		return controller instanceof GlobalPlatformController
				&& ((GlobalPlatformController) controller).getType() == controllerType;
	}
}
