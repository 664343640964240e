/*
 * InputStream over one byte range of a RandomAccessDevice, tracking its own position and remaining
 * length.
 */
package com.velvorix.iso;

import java.io.IOException;
import java.io.InputStream;

public class ISOInputStream extends InputStream
{
	private RandomAccessDevice raf;
	private long offset;
	private long length;
	
	public ISOInputStream(RandomAccessDevice raf, long offset, long length)
	{
		this.raf=raf;
		this.offset=offset;
		this.length=length;
	}
	
	/**
	 * Seeking before each read keeps the stream independent of wherever else the device's position
	 * was moved.
	 */
	public int read() throws IOException
	{
		if (length==0) return -1;
		raf.seek(offset);
		int value=raf.read();
		offset++;
		length--;
		return value;
	}
	
	/**
	 * The request is clamped to what is left, so len 4096 with 100 bytes remaining reads 100.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (length==0) return -1;
		
		long chunk=len;
		if (chunk>length) chunk=length;
		
		raf.seek(offset);
		int count=raf.read(b,off,(int)chunk);
		offset+=count;
		length-=count;
		return count;
	}
	
	/**
	 * Skipping moves only the position, clamped to the bytes remaining, and does no device I/O.
	 */
	public long skip(long n) throws IOException
	{
		if (n>length) n=length;
		
		offset+=n;
		length-=n;
		
		return n;
	}
}
