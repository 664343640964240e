package com.velvorix.util.wave;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Reads a RIFF/WAVE header up to the start of the audio: the format chunk is decoded, other
 * chunks are skipped, and the stream is left on the first byte of the data chunk.
 */
public class WavParser {

	private int tag;
	private int channels;
	private int sampleRate;
	private int avgBytesPerSec;
	private int blockAlign;
	private int bitsPerSample;
	private int length;

	public WavParser() {
	}

	public void parse(InputStream in) throws ParseException {
		byte[] id = new byte[4];
		readBytes(in, id);
		if (!new String(id).equals("RIFF")) throw new ParseException("not a RIFF file", 0);
		// The RIFF size is read and ignored; the chunk headers alone find the data.
		readInt(in);
		readBytes(in, id);
		if (!new String(id).equals("WAVE")) throw new ParseException("not a WAVE file", 8);
		while (true) {
			readBytes(in, id);
			String name = new String(id);
			int size = readInt(in);
			// Parsing stops on the data chunk header, leaving the stream on the first audio byte.
			// Its size becomes getLength().
			if (name.equals("data")) {
				length = size;
				return;
			}
			parseBlock(in, size, name);
			// RIFF chunks are padded to an even length, and the pad byte is not counted in size. A
			// 7-byte chunk takes 8 bytes.
			if ((size & 1) != 0) readBytes(in, new byte[1]);
		}
	}

	/** Decodes the format chunk and skips any other. */
	protected void parseBlock(InputStream in, int blockLength, String blockName) throws ParseException {
		// The whole chunk is read into memory, even one that is only skipped.
		byte[] block = new byte[blockLength];
		readBytes(in, block);
		if (blockName.equals("fmt ")) {
			// Only the first 16 bytes are decoded; any extension of a longer format chunk is
			// ignored.
			if (blockLength < 16) throw new ParseException("format block too short", 0);
			tag = getU16(block, 0);
			channels = getU16(block, 2);
			sampleRate = getInt(block, 4);
			avgBytesPerSec = getInt(block, 8);
			blockAlign = getU16(block, 12);
			bitsPerSample = getU16(block, 14);
		}
	}

	/** Fills the whole buffer from the stream. */
	protected void readBytes(InputStream in, byte[] buf) throws ParseException {
		int done = 0;
		try {
			while (done < buf.length) {
				int n = in.read(buf, done, buf.length - done);
				// The offset given is the count of bytes read into this buffer, not a position in
				// the file.
				if (n < 0) throw new ParseException("unexpected end of file", done);
				done += n;
			}
		} catch (IOException e) {
			throw new ParseException(e.getMessage(), done);
		}
	}

	private int readInt(InputStream in) throws ParseException {
		byte[] b = new byte[4];
		readBytes(in, b);
		return getInt(b, 0);
	}

	private static int getU16(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	private static int getInt(byte[] b, int off) {
		// Little-endian. Values of 0x80000000 and above come out negative.
		return getU16(b, off) | (getU16(b, off + 2) << 16);
	}

	public int getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public int getAvgBytesPerSec() {
		return avgBytesPerSec;
	}
}
