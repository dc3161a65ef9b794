package com.uinv.utils;

/**
 * Stand-in for the platform library's SystemInfo (com.uinv.utils, not served by any registry).
 */
public class SystemInfo {

	/** "32" or "64": the running JVM's data model. */
	public static String getJVMFigures() {
		return System.getProperty("sun.arch.data.model");
	}
}
