package com.uinv.utils;

import com.uinv.utils.json.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform library's Return (com.uinv.utils, not served by any registry):
 * a call's outcome, written as JSON {"success":true|false,"data":...}.
 */
public class Return {

	private boolean success;
	private Object data;

	public void Success(Object data) {
		this.success = true;
		this.data = data;
	}

	public void Error(String message) {
		this.success = false;
		this.data = message;
	}

	public static Return successReturn(Object data) {
		Return ret = new Return();
		ret.Success(data);
		return ret;
	}

	public static Return errorReturn(String message) {
		Return ret = new Return();
		ret.Error(message);
		return ret;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("success", success);
		map.put("data", data);
		return JSON.encodeByJackSon(map);
	}
}
