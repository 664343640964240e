package com.velvorix.util.wave;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * A RIFF/WAVE header of fixed size for every format, so that a final header can overwrite a
 * placeholder in place. Bytes 52 to 113 are a private chunk that holds the start time and the
 * 32-byte finger.
 */
public abstract class WavHeader {

	public static final int HEADER_LENGTH = 122;

	private short tag;
	private int avgBytesPerSec;
	private int blockAlign;
	private int bitsPerSample;
	private int extra;
	private int dataLen;
	private Date startTime = null;
	private byte[] finger = new byte[32];

	protected WavHeader(short tag, int avgBytesPerSec, int blockAlign, int bitsPerSample, int extra, int dataLen) {
		this.tag = tag;
		this.avgBytesPerSec = avgBytesPerSec;
		this.blockAlign = blockAlign;
		this.bitsPerSample = bitsPerSample;
		this.extra = extra;
		this.dataLen = dataLen;
	}

	public void setStartTime(Date d) {
		startTime = d;
	}

	public void setFinger(byte[] finger) {
		this.finger = finger;
	}

	/** Header and audio bytes together. */
	public int getOverallLength() {
		return HEADER_LENGTH + dataLen;
	}

	public void write(OutputStream os) {
		ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 114 + dataLen.
		b.put("RIFF".getBytes()).putInt(HEADER_LENGTH - 8 + dataLen).put("WAVE".getBytes());
		// The fmt body is 20 bytes: 16 standard, a 2-byte extension size of 2, then the extra
		// field. It is mono and always 8000 Hz.
		b.put("fmt ".getBytes()).putInt(20).putShort(tag).putShort((short) 1).putInt(8000)
			.putInt(avgBytesPerSec).putShort((short) blockAlign).putShort((short) bitsPerSample)
			.putShort((short) 2).putShort((short) extra);
		// Samples = dataLen * 8000 / avgBytesPerSec, done in long so it cannot overflow. For
		// example, 16000 bytes of G.711 gives 16000 samples.
		b.put("fact".getBytes()).putInt(4).putInt((int) ((long) dataLen * 8000 / avgBytesPerSec));
		// The vxhd body is 54 bytes: an 8-byte time, the 32-byte finger and 14 bytes of padding. A
		// null start time is written as 0.
		b.put("vxhd".getBytes()).putInt(54).putLong(startTime == null ? 0 : startTime.getTime());
		// The finger needs at least 32 bytes; only the first 32 are written.
		b.put(finger, 0, 32).put(new byte[14]);
		b.put("data".getBytes()).putInt(dataLen);
		try {
			os.write(b.array());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
