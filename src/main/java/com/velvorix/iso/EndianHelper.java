package com.velvorix.iso;

/**
 * Reads a big-endian unsigned 32-bit value from buffer, so bytes 00 00 08 00 give 2048.
 */
public class EndianHelper
{
	protected byte[] buffer;
	
	protected long UINT32(int offset)
	{
		long val=buffer[offset+3]&0xff;
		val|=((buffer[offset+2]&0xff)<<8);
		val|=((buffer[offset+1]&0xff)<<16);
		val|=((buffer[offset+0]&0xff)<<24);
		
		return val;
	}
}
