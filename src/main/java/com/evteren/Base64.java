/*
 * Decodes MIME-style Base64 text and reports malformed input as an IOException.
 */
package com.evteren;

import java.io.IOException;

public class Base64 {

	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
