package com.velvorix.util;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 helpers.
 */
public class Base64Coder {

	/** Decodes Base64 text to a string of ISO-8859-1 characters. */
	public static String decodeString(String s) {
		// ISO-8859-1 maps each byte to one char, so every byte value survives.
		return new String(Base64.getDecoder().decode(s), Charset.forName("ISO-8859-1"));
	}
}
