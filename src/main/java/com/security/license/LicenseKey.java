/*
 * Reads license.tdk from the given directory at construction, decrypts it with the built-in key
 * and parses the text as a JSON map whose values getValue returns.
 */
package com.security.license;

import com.uinv.utils.FileUtil;
import com.uinv.utils.json.JSON;

import java.util.Map;

/**
 * 授权Key配置
 */
public class LicenseKey {
	
	private String KEY_PATH = "";
	/**
	 * Static, so every instance shares the map and the last constructed instance's file wins.
	 */
	private static Map T_CONFIG = null;

	LicenseKey(String path) {
		KEY_PATH = path;
		getConfig();
	}

	private void getConfig() {

		String key = FileUtil.read2string(KEY_PATH + "/license.tdk","utf-8", false);

		if (key != null && !key.equals("")) {
			T_CONFIG = JSON.decodeByJackSon(Decrypt.decrypt(key), Map.class);
		} else {
			T_CONFIG = null;
		}
	}

	public Object getValue(String key) {

		Object obj = null;

		// Returns null when no license was loaded or the key is absent.
		if (T_CONFIG != null) {
			obj = T_CONFIG.get(key);
		}

		return obj;
	}
}
