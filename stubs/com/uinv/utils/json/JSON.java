package com.uinv.utils.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the platform library's JSON (com.uinv.utils.json, not served by any registry):
 * Jackson encoding and decoding.
 */
public class JSON {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Null, empty or broken text gives null. */
	public static <T> T decodeByJackSon(String text, Class<T> type) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(text, type);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encodeByJackSon(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
