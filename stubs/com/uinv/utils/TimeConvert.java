package com.uinv.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform library's TimeConvert (com.uinv.utils, not served by any registry).
 */
public class TimeConvert {

	/** The current time in the given SimpleDateFormat pattern. */
	public static String getTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
