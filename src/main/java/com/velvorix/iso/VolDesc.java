/*
 * Parses a supplementary ISO 9660 volume descriptor from one 2048-byte sector, checking its type
 * and signature, and gives its label, size, path table location and root directory record.
 */
package com.velvorix.iso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class VolDesc extends EndianHelper
{
	private DirectoryEntry rootDir;
	
	public VolDesc(RandomAccessDevice raf, long offset) throws IOException, ISOException
	{
		buffer=new byte[2048];
		raf.seek(offset);
		raf.read(buffer);
		
		// Type 2 is the supplementary descriptor, whose names are UTF-16BE.
		if (buffer[0]!=0x02) throw new ISOException("not an extended VD");
		
		String sig=new String(buffer,1,5,"US-ASCII");
		if (!sig.equals("CD001")) throw new ISOException("not a valid VD");
		
		// The root directory record starts at byte 156 of the descriptor.
		rootDir=new DirectoryEntry(raf,offset+156);
	}
	
	/**
	 * Volume space size in sectors, read from the big-endian half at byte 84, turned into bytes.
	 */
	public long getSize() { return UINT32(84)*2048; }
	public long getPathTable() { return UINT32(148)*2048; }
	public DirectoryEntry getRootDir() { return rootDir; }
	
	public String getLabel()
	{
		try {
			// The volume identifier fills bytes 40 to 71, which is 16 UTF-16BE characters, trimmed
			// and upper-cased.
			return new String(buffer,40,32,"UTF-16BE").trim().toUpperCase();
		}
		catch (UnsupportedEncodingException ex) {
			// never, UTF-16BE is required
			return "";
		}
	}
}
