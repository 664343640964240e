package com.velvorix.util;

/**
 * Little-endian byte order helpers.
 */
public class LittleEndian {

	/** The signed 16-bit value at the offset. */
	public static short getShort(byte[] buf, int offset) {
		// The low byte is masked to unsigned; the high byte keeps its sign. E.g. FF 7F gives
		// 32767.
		return (short) ((buf[offset] & 0xff) | (buf[offset + 1] << 8));
	}
}
