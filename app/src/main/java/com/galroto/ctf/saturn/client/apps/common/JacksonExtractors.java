package com.galroto.ctf.saturn.client.apps.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JacksonExtractors {

	/**
	 * Extract a generic list of string
	 * 
	 * @param jp
	 * @return
	 * @throws IOException
	 */
	public static List<String> extractStringList(JsonParser jp) throws IOException {
		return extractGenericList(jp, String.class);
	}

	/**
	 * Read a generic list from INPUT
	 * 
	 * @param jp
	 * @param klass
	 * @return
	 * @throws IOException
	 */
	public static <T> List<T> extractGenericList(JsonParser jp, Class<T> klass) throws IOException {
		// The parser must already sit on START_ARRAY, as inside a custom deserializer. Any other
		// position is rejected before anything is consumed.
		if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
			throw new IOException("Not a well formed request");
		}
		List<T> result = new ArrayList<T>();
		// Each element is bound with readValueAs. ["a","b"] gives a two-element list, [] gives an
		// empty list, and the parser is left on END_ARRAY.
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			result.add(jp.readValueAs(klass));
		}
		if (jp.getCurrentToken() != JsonToken.END_ARRAY) {
			throw new IOException("Not a well formed request");

		}

		return result;
	}

}
