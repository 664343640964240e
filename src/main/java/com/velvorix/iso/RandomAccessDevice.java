package com.velvorix.iso;

import java.io.IOException;

/**
 * A device (or image file) read at random byte positions.
 */
public interface RandomAccessDevice
{
	public int read() throws IOException;

	public int read(byte[] buf) throws IOException;

	public int read(byte[] buf, int offset, int length) throws IOException;

	/**
	 * Sets the byte position, counted from the start of the device, of the next read.
	 */
	public void seek(long pos) throws IOException;

	public void close();
}
