/*
 * Checks that the command line round-trips a string: mode E prints an encrypted form that differs
 * from the input, and mode D, given that output, prints the input again.
 */
package com.velvorix.cscm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The command line encrypts a string with E and gives it back with D. */
public class EncryptionUtilTest {

	@Test
	public void mainRoundTrip() throws Exception {
		String hex = run("E", "secret text");
		assertNotEquals("secret text", hex);
		assertEquals("secret text", run("D", hex));
	}

	private static String run(String mode, String text) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			EncryptionUtil.main(new String[] { mode, text });
		} finally {
			// Restored even when main throws, so later output reaches the real stream.
			System.setOut(out);
		}
		return buf.toString().trim();
	}
}
