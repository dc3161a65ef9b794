package com.uinv.utils;

import java.io.File;

/**
 * Stand-in for the platform library's DeleteFileUtil (com.uinv.utils, not served by any registry).
 */
public class DeleteFileUtil {

	public static boolean delete(String path) {
		return new File(path).delete();
	}
}
