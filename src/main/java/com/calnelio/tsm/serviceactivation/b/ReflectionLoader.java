package com.calnelio.tsm.serviceactivation.b;

/**
 * Loads the library's classes by name for AppletStatusManager.
 */
public final class ReflectionLoader {

	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
