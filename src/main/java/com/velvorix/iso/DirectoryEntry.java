/*
 * Parses one ISO 9660 directory record from the device and can list the records inside a directory
 * extent, skipping the "." and ".." entries.
 */
package com.velvorix.iso;

import java.io.IOException;
import java.util.ArrayList;

public class DirectoryEntry extends EndianHelper
{
	private long length;
	private long location;
	private boolean useful=true;
	private String name="";
	private int delength;
	
	/**
	 * The first byte of a record is its length, so the record is read in two passes: once for that
	 * byte, then whole into buffer.
	 */
	public DirectoryEntry(RandomAccessDevice raf, long offset) throws IOException
	{
		raf.seek(offset);
		delength=raf.read();
		buffer=new byte[delength];
		raf.seek(offset);
		raf.read(buffer);
		
		// Bytes 6 and 14 hold the big-endian halves of the extent sector and data length; the
		// sector is turned into a byte offset.
		location=UINT32(6)*2048;
		length=UINT32(14);
		
		// A one-byte name is the "." or ".." record, which is marked not useful and left with an
		// empty name.
		int nlen=buffer[32]&0xff;
		if (nlen==1) {
			useful=false;
			return;
		}
		name=new String(buffer,33,nlen,"UTF-16BE");
	}
	
	public long getLength() { return length; }
	public long getLocation() { return location; }
	public boolean isUseful() { return useful; }
	public String getName() { return name; }
	public int getDelength() { return delength; }
	
	public DirectoryEntry[] listFiles(RandomAccessDevice raf) throws ISOException, IOException
	{
		// Bit 0x02 of the flags byte at 25 marks a directory.
		if ((buffer[25]&0x02)==0) throw new ISOException("not a directory");
		
		ArrayList<DirectoryEntry> list=new ArrayList<DirectoryEntry>();
		
		int ptr=0;
		while (ptr<length) {
			long offset=location+ptr;
			raf.seek(offset);
			int size=raf.read();
			
			// A zero length byte is padding before the next sector, so the walk steps one byte and
			// tries again.
			if (size==0x00) {
				++ptr;
				continue;
			}
			DirectoryEntry de=new DirectoryEntry(raf,offset);
			if (de.isUseful()) list.add(de); // ignore the ".." and "." files
			ptr+=de.getDelength();
		}
		
		return list.toArray(new DirectoryEntry[list.size()]);
	}
}
