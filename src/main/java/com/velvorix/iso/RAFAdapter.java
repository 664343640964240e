/*
 * Read-only device wrapper that serves byte reads from a cached 2048-byte block, reloading it when
 * the position leaves that block.
 */
package com.velvorix.iso;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RAFAdapter implements RandomAccessDevice
{
	/**
	 * pointer is the logical read position; offset is the start of the block now in buffer.
	 */
	private long pointer;
	private long offset;
	
	private byte[] buffer=new byte[2048];
	
	private RandomAccessFile raf;
	
	public RAFAdapter(String device) throws IOException
	{
		raf=new RandomAccessFile(device,"r");
	}
	
	public int read() throws IOException
	{
		if (pointer<offset || pointer>=offset+2048) load(pointer);
		
		// Pointer 34820 lies in the block at 34816, so it reads index 4 and then advances.
		return buffer[(int)(pointer++%2048)]&0xff;
	}
	
	public int read(byte[] buf) throws IOException
	{
		int length=buf.length;
		
		for (int i=0; i<length; i++) {
			buf[i]=(byte)read();
		}
		
		return length;
	}
	
	public int read(byte[] buf, int offset, int length) throws IOException
	{
		for (int i=0; i<length; i++) {
			buf[i+offset]=(byte)read();
		}
		
		return length;
	}
	
	/**
	 * Seeking only moves the pointer; the next read decides whether a block must be loaded.
	 */
	public void seek(long pos) throws IOException
	{
		pointer=pos;
	}
	
	public void close()
	{
		try {
			raf.close();
		}
		catch (IOException ex) {}
	}
	
	private void load(long pos) throws IOException
	{
		// Position 34820 aligns down to block start 34816.
		offset=pos-(pos%2048); // only reading offsets multiple of 2048
		raf.seek(offset);
		raf.read(buffer);
	}
}
