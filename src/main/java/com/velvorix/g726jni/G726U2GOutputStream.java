package com.velvorix.g726jni;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes G.711 bytes written to it into G.726 at 16 kbit/s on the underlying stream: every 4
 * input bytes give one output byte, written at once. At most 3 input bytes wait for the next
 * write; a tail shorter than 4 is never written.
 */
public class G726U2GOutputStream extends FilterOutputStream
{
	private G726jniCodec codec;
	private int law;
	private byte[] in = new byte[4096];
	private int held = 0;
	private byte[] encoded = new byte[1024];

	/**
	 * @param law 1 for µ-law input, 2 for A-law
	 */
	public G726U2GOutputStream(int law, OutputStream out) throws G726jniException
	{
		super(out);
		this.law = law;
		codec = new G726jniCodec();
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		while (len > 0) {
			// At most the free room of the 4096-byte buffer is taken per pass, so a long write
			// loops.
			int n = Math.min(len, in.length - held);
			System.arraycopy(b, off, in, held, n);
			held += n;
			off += n;
			len -= n;
			// Only whole groups of 4 are encoded; e.g. held 10 gives whole 8, two output bytes and
			// 2 bytes carried over.
			int whole = held - held % 4;
			try {
				codec.encode(law, in, encoded, whole);
			}
			catch (G726jniException e) {
				throw new IOException(e.getMessage());
			}
			// encoded holds 1024 bytes, a quarter of in, so a full buffer always fits.
			out.write(encoded, 0, whole / 4);
			// The leftover 0 to 3 bytes move to the front for the next write.
			System.arraycopy(in, whole, in, 0, held - whole);
			held -= whole;
		}
	}
}
