/*
 * Builds an encrypted, hex-encoded credential string from a URL, a username and a set of inum
 * values. getCreds sets up one shared DES cipher under a lock on first use. It packs a two-byte
 * timestamp, a one-byte checksum of the inums and zero-terminated strings into a buffer, pads it
 * to an 8-byte multiple, encrypts it and hexifies the result. Any exception yields the text
 * "Faulty".
 */
package com.velvorix.vx2;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * handle the creation of credentials for the exportcontrol service
 */
public class ExportControlCreds {
	
	private static Cipher encipher = null;
	private static final Object lock = new Object();
	
	public static String getCreds(String url, String username, Set<Long> inums) {
		try {
			synchronized (lock)	{
				if (encipher == null) {
					SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("".getBytes()));
					encipher = Cipher.getInstance(key.getAlgorithm());
					encipher.init(Cipher.ENCRYPT_MODE, key);
				}
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
			int hash = 0;
			for (Long l : inums) {
				hash += hash(l);
			}
			// Only the low 16 bits of the seconds-since-epoch count are written, low byte first.
			int now = (int)(System.currentTimeMillis() / 1000);
			baos.write(now & 0xFF);
			baos.write((now >> 8) & 0xFF);
			// write(int) keeps only the low 8 bits, so a summed hash above 255 wraps; e.g. 300 is
			// written as 44.
			baos.write(hash);
			baos.write("".getBytes("US-ASCII"));
			baos.write('\0');
			baos.write(url.getBytes("US-ASCII"));
			baos.write('\0');
			baos.write(username.getBytes("UTF-8"));
			baos.write('\0');
			// Pads with zero bytes to a multiple of 8, the DES block size; e.g. a 27-byte buffer
			// gets 5 zeros.
			while (baos.size() % 8 != 0) {
				baos.write('\0');
			}
			byte[] eeb;
			// The cipher instance is shared across threads, so doFinal runs under the same lock as
			// its setup.
			synchronized (lock) {
				eeb = encipher.doFinal(baos.toByteArray());
			}
			
			return hexify(eeb);
		} catch (Exception e) {
			return "Faulty";
		}
	}
	
	private static String hexify(byte[] buffer) {
		StringBuffer out = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			int b = buffer[i] & 0xFF;
			String s = Integer.toHexString(b);
			// Single-digit hex values get a leading zero so each byte maps to exactly two
			// characters.
			if (s.length() == 1) {
				out.append('0');
			}
			out.append(s);
		}
		return out.toString().toUpperCase();
	}
	
	private static int hash(Long l) {
		String inum = l.toString();
		int hash = 0;
		for (int i = 0; i < inum.length(); i++) {
			// Each digit is weighted by its position, so the first digit never counts; e.g. "123"
			// gives 0*1 + 1*2 + 2*3 = 8.
			hash += i * (inum.charAt(i) - 48);
		}
		// For a non-negative sum the result lies in 0..248.
		return hash % 249; //255 - 6
	}
	
	public static void main(String args[]) {
		HashSet<Long> set = new HashSet<Long>();
		set.add(800123000000123l);
		set.add(800123000000124l);
		System.out.println(getCreds("http://10.10.10.10:8080/replay", "someuser", set));
	}
}
