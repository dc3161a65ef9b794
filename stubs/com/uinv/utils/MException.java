package com.uinv.utils;

import com.uinv.utils.json.JSON;

import java.util.List;

/**
 * Stand-in for the platform library's MException (com.uinv.utils, not served by any registry).
 * A message such as <code>[{0}]用户不存在{n}["bob"]</code> reads <code>[bob]用户不存在</code>:
 * the JSON array after {n} fills {0}, {1}...
 */
public class MException extends Exception {

	private static final long serialVersionUID = 1L;

	public MException(String message) {
		super(format(message));
	}

	public MException(Exception cause) {
		super(format(cause.getMessage()), cause);
	}

	public MException(String title, String message) {
		super(title + ":" + format(message));
	}

	public MException(String title, Exception cause) {
		super(title + ":" + format(cause.getMessage()), cause);
	}

	public String getExceptionMsg() {
		return getMessage();
	}

	private static String format(String message) {
		if (message == null || !message.contains("{n}")) {
			return message;
		}
		int at = message.indexOf("{n}");
		String text = message.substring(0, at);
		List<?> values = JSON.decodeByJackSon(message.substring(at + 3), List.class);
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				text = text.replace("{" + i + "}", String.valueOf(values.get(i)));
			}
		}
		return text;
	}
}
