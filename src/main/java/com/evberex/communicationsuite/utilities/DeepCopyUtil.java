/*
 * Deep-copies an object by writing it to JSON and reading it back as the given type, so only the
 * properties Jackson handles are carried over.
 */
package com.evberex.communicationsuite.utilities;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DeepCopyUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T deepCopy(T source, Class<T> type) {
		try {
			return MAPPER.readValue(MAPPER.writeValueAsString(source), type);
		} catch (Exception e) {
			throw new RuntimeException("Deep copy failed", e);
		}
	}

}
