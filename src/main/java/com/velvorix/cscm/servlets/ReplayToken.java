/*
 * Decodes and builds replay tokens: a hex string that decrypts with a shared DES cipher into
 * semicolon-separated fields of random hex, inum, UTC time, client address and user name. The
 * constructor decodes and splits a token, and the getters read its fields, falling back to default
 * values when the token was missing, undecryptable or short. The ciphers are built lazily by the
 * first constructor given a non-null token, so createToken needs such a construction to have run
 * first; otherwise it returns "0".
 */
package com.velvorix.cscm.servlets;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

public class ReplayToken {
	private static Logger log = Logger.getLogger(ReplayToken.class);
	/**
	 * Cipher instances are not thread-safe, so both are shared and used only while holding lock.
	 */
	private static Cipher decipher = null;
	private static Cipher encipher = null;
	private static final Object lock = new Object();
	/**
	 * SimpleDateFormat is not thread-safe, so every use synchronizes on it; UTC keeps the time
	 * field independent of the server's zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Decrypted fields; this stays null when the token is null or cannot be decrypted, and the
	 * getters treat that as missing.
	 */
	private String[] parts;
	
	public ReplayToken(String token) {
		
		if (null == token) return;
		
		/* convert from hex format and then decrypt */
		byte in[] = new byte[token.length()/2];
		// Each pair of hex digits becomes one byte, e.g. "FF" parses to 255 and casts to -1; an
		// odd trailing character is ignored.
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte)Short.parseShort(token.substring(i*2, i*2+2),16);
		}
		
		/* decrypt the token */
		final String decode;
		synchronized(lock) {
			if (null == decipher) {
				try {
					final SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("".getBytes()));
					
					decipher = Cipher.getInstance(key.getAlgorithm());
					decipher.init(Cipher.DECRYPT_MODE,key);
					encipher = Cipher.getInstance(key.getAlgorithm());
					encipher.init(Cipher.ENCRYPT_MODE,key);
				} catch (Exception e) {
					// A failed setup leaves decipher null, so this token stays unparsed and the
					// next constructor retries the setup.
					decipher = null;
				}
			}
	
			if (null == decipher) return;
			
			try {
				decode = new String(decipher.doFinal(in),"UTF-8");
			} catch (Exception e) {
				return;
			}
		}
		
		/* parse the token 
		 * fields
		 *  0 random hex token
		 *  1 inum
		 *  2 string time
		 *  3 client ip address
		 *  4 client user name
		 */
		parts = decode.split(";");
	}
	
	public String getUser() {
		if ((null == parts)||(parts.length < 5))
			return null;
		return parts[4];
	}
	
	public long getInum() {
		// Returns -1 when the field is absent or not a number, which the servlet's inum comparison
		// rejects.
		if ((null == parts)||(parts.length < 2)) return -1;
		try { 
			return Long.parseLong(parts[1]) ;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	public long getTime() {
		// Returns 0 on any failure, which lies far outside the servlet's 16-minute window.
		if ((null == parts)||(parts.length < 3)) return 0;
		try {
			synchronized (dateFormat) {
				return dateFormat.parse(parts[2]).getTime();
			}
		} catch (Exception e) {
			log.error ("Exception " + e.toString() + " getting time from replay token. Parsing: " + parts[2]);
			return 0;
		}
	}
	
	public String createToken(long inum, String username) {
		
		/* format parts for the token */
		final StringBuffer token = new StringBuffer(100);
		
		/* 13 random bytes as hex */
		final byte[] randBytes = new byte[13];
		// 13 random bytes give 26 hex characters in field 0.
		new SecureRandom().nextBytes(randBytes);
		token.append(hexify(randBytes));
		token.append(';');

		/* inum */
		token.append(inum);
		token.append(';');
		
		/* time 2005-03-31T17:14:54 */
		synchronized (dateFormat) {
			token.append(dateFormat.format(new Date()));
		}
		// The client address field is always written as 0.0.0.0.
		token.append(";0.0.0.0;");
		token.append(username);
		
		/* now do the encryption and send the token */
		try {
			synchronized (lock) {
				return hexify(encipher.doFinal(token.toString().getBytes("UTF-8")));
			}
		} catch (Exception e) {
		}

		return "0";
	}

	private String hexify(byte[] buffer) {
		final StringBuffer out = new StringBuffer(buffer.length*2);
		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xff stops sign extension, e.g. byte -1 gives 255 and then "FF"; single
			// digits get a leading zero so every byte becomes two characters.
			final int b = buffer[i] & 0xff;
			String hex = Integer.toHexString(b);
			if (hex.length() == 1) out.append('0');
			out.append(hex);
		}
		return out.toString().toUpperCase();
	}
}
