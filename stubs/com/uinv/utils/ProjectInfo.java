package com.uinv.utils;

import java.io.File;

/**
 * Stand-in for the platform library's ProjectInfo (com.uinv.utils, not served by any registry).
 */
public class ProjectInfo {

	/**
	 * The web application's root folder, ending in "/": the setting project.path where it is set,
	 * else the folder above WEB-INF/classes, where this class is loaded from.
	 */
	public static String getProjectRealPath() {
		String path = System.getProperty("project.path");
		if (path == null) {
			try {
				File classes = new File(ProjectInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				path = classes.getParentFile().getParent();
			} catch (Exception e) {
				path = new File("").getAbsolutePath();
			}
		}
		return path.endsWith("/") ? path : path + "/";
	}
}
