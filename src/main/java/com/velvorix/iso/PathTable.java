/*
 * Reads one 2048-byte block of an ISO 9660 path table and gives the byte offset of the extent
 * named by its first record.
 */
package com.velvorix.iso;

import java.io.IOException;

public class PathTable extends EndianHelper
{
	public PathTable(RandomAccessDevice raf, long offset) throws IOException
	{
		buffer=new byte[2048];
		raf.seek(offset);
		raf.read(buffer);
	}
	
	public long getDirectory() { return UINT32(2)*2048; }
}
