package com.uinv.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the platform library's Global (com.uinv.utils, not served by any registry):
 * the system's settings, read from config.properties on the class path.
 */
public class Global {

	public static String SYSTEM_ENNAME = load().getProperty("SYSTEM_ENNAME");

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = Global.class.getClassLoader().getResourceAsStream("config.properties")) {
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			new Log("SECURITY").eLog("config.properties读取失败", e);
		}
		return props;
	}
}
