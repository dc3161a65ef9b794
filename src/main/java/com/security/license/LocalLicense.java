/*
 * Keeps a local JSON map from license ID to a long value in a file named like a jar under the
 * given directory. The constructor loads it; getKeys and getValue read the in-memory map, put
 * changes it only in memory, and saveLocal writes the whole map back, so put must be followed by
 * saveLocal to persist.
 */
package com.security.license;

import com.uinv.utils.FileUtil;
import com.uinv.utils.json.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 本地授权Key配置
 */
public class LocalLicense {
	private String LOCAL_PATH = "";
	/**
	 * Static, so all instances share one map, and constructing another instance reloads it from
	 * that instance's file.
	 */
	private static Map L_CONFIG = null;

	LocalLicense(String path) {
		LOCAL_PATH = path + "/oracle-connot-java-5.1.8-bin.jar";
		getConfig();
	}

	private void getConfig() {

		String localStr = FileUtil.read2string(LOCAL_PATH, "utf-8", false);
		if (localStr != null && !localStr.equals("")) {

			L_CONFIG = JSON.decodeByJackSon(localStr, Map.class);

		} else {
			L_CONFIG = null;
		}
	}

	// 获得主键
	public List<String> getKeys() {

		List list = new ArrayList();
		if (L_CONFIG != null) {

			Iterator iter = L_CONFIG.entrySet().iterator();
			while (iter.hasNext()) {

				Map.Entry entry = (Map.Entry) iter.next();
				String key = entry.getKey().toString();

				if (!list.contains(key)) {
					list.add(key);
				}
			}
		}

		return list;
	}

	public Long getValue(String key) {

		Long obj = null;

		if (L_CONFIG != null && L_CONFIG.containsKey(key)) {
			// Values are read via toString and parsed as Long; a non-numeric value throws
			// NumberFormatException.
			obj = Long.valueOf(L_CONFIG.get(key).toString());
		}

		return obj;
	}

	/** 将更新的配置保存本地 */
	public boolean saveLocal() {

		// With nothing loaded, an empty map is created so the file is still written.
		if (L_CONFIG == null)
			L_CONFIG = new HashMap();

		return FileUtil.write(LOCAL_PATH, JSON.encodeByJackSon(L_CONFIG),"utf-8", false);
	}

	/**
	 * 设置属性
	 */
	public void put(String key, Long value) {

		if (L_CONFIG == null)
			L_CONFIG = new HashMap();

		L_CONFIG.put(key, value);
	}

	// 测试
	public static void main(String[] args) {

		// Writes a test entry to a file on the desktop, reloads and prints it, then deletes the
		// file through a Windows shell command.
		LocalLicense license = new LocalLicense("C:/Users/someuser/Desktop/");

		System.out.println(L_CONFIG);
		license.put("111", 10000L);
		license.saveLocal();

		license.getConfig();
		System.out.println(L_CONFIG);

		Runtime rt = Runtime.getRuntime();
		String cmd = null;
		File delFile = new File("C:/Users/someuser/Desktop/oracle-connot-java-5.1.8-bin.jar");

		if (delFile.isFile()) {
			cmd = "cmd.exe /c del /q/a/f/s " + delFile.getAbsolutePath();
		} else {
			cmd = "cmd.exe /c rd /s/q " + delFile.getAbsolutePath();
		}

		try {
			rt.exec(cmd);
		} catch (IOException e) {
			System.out.println(e);
		}
	}
}
