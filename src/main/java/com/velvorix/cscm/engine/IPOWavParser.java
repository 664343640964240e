/*
 * Reads WAV files through the inherited WavParser and also decodes an ALCH block holding call
 * details: parties, names, target number, start time, IP bytes and flags. The base parser calls
 * parseBlock for each block; only ALCH goes to parseALCH, which fills the fields that the getters
 * then return. Until an ALCH block is parsed the string getters return null and the numeric fields
 * stay zero.
 */
package com.velvorix.cscm.engine;

import com.velvorix.util.wave.WavParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

public class IPOWavParser extends WavParser
{
	private static Logger log = Logger.getLogger(IPOWavParser.class);
	public static final int IPO_STRINGLEN = 32;
	public static final String IPO_CHARSET = "UTF-8";
	public static final long JAN1901UTC = -2177452800000l;
	/**
	 * Fields sit at fixed byte offsets inside the block: calling party at 32, start time at 96,
	 * license bytes at 100 and 101, called party at 102, target at 134, IP at 166, names at 170
	 * and 202, flags at 234.
	 */
	public static final int OFFSET_OPTIONS = 28;
	public static final int OFFSET_CALLING_PARTY = 28+4;
	public static final int OFFSET_DISPLAY_INFO = 28+4+IPO_STRINGLEN;
	public static final int OFFSET_STARTEDAT = 28+4+IPO_STRINGLEN+IPO_STRINGLEN;
	public static final int OFFSET_LICENSEA = OFFSET_STARTEDAT+4;
	public static final int OFFSET_LICENSEB = OFFSET_STARTEDAT+4+1;
	public static final int OFFSET_CALLED_PARTY = OFFSET_STARTEDAT+4+1+1;
	public static final int OFFSET_TARGET = OFFSET_STARTEDAT+4+1+1+IPO_STRINGLEN;
	public static final int OFFSET_IP = OFFSET_STARTEDAT+4+1+1+IPO_STRINGLEN+IPO_STRINGLEN;
	public static final int OFFSET_CALLING_PARTY_NAME = OFFSET_STARTEDAT+4+1+1+IPO_STRINGLEN+IPO_STRINGLEN+4;
	public static final int OFFSET_CALLED_PARTY_NAME = OFFSET_STARTEDAT+4+1+1+IPO_STRINGLEN+IPO_STRINGLEN+4+IPO_STRINGLEN;
	public static final int OFFSET_FLAGS = OFFSET_STARTEDAT+4+1+1+IPO_STRINGLEN+IPO_STRINGLEN+4+IPO_STRINGLEN+IPO_STRINGLEN;
	private long startedAt = 0l;
	private String callingParty = null;
	private String callingPartyName = null;
	private String calledParty = null;
	private String calledPartyName = null;
	private String targetNumber = null;
	private boolean outgoing = false;
	private boolean internal = false;
	private byte licenseA;
	private byte licenseB;
	private byte [] ipAddress = new byte[4];
	
	@Override
	protected void parseBlock(InputStream stream, int blockLength, String blockName) throws ParseException 
	{
		if(blockName.equalsIgnoreCase("ALCH"))
			parseALCH(stream, blockLength);
		else
			super.parseBlock(stream, blockLength, blockName);
	}

	private void parseALCH(InputStream stream, int length) throws ParseException 
	{
		// The flags byte at offset 234 is the last field read, so blocks shorter than 235 bytes
		// are rejected before any field is touched.
		if(length < OFFSET_FLAGS+1)
		{
			log.error("alch block too short, length " + length);
			throw new ParseException("alch block too short, length " + length, 0);
		}
		// The whole block is read into memory so fields can be taken by offset in any order.
		byte [] buffer = new byte[length];
		readBytes(stream, buffer);
		try 
		{
			internal = buffer[OFFSET_OPTIONS+1] == 'I';
			callingParty = getString(buffer, OFFSET_CALLING_PARTY,IPO_STRINGLEN);	
			// Start time is a 4-byte little-endian unsigned value; masking each byte with 0xff
			// stops sign extension, so bytes 01 00 00 80 give 0x80000001, still positive in the
			// long.
			startedAt = buffer[OFFSET_STARTEDAT+3] & 0xff;
			startedAt <<= 8;
			startedAt += buffer[OFFSET_STARTEDAT+2] & 0xff;
			startedAt <<= 8;
			startedAt += buffer[OFFSET_STARTEDAT+1] & 0xff;
			startedAt <<= 8;
			startedAt += buffer[OFFSET_STARTEDAT] & 0xff;
			licenseA = buffer[OFFSET_LICENSEA];
			licenseB = buffer[OFFSET_LICENSEB];
			calledParty = getString(buffer, OFFSET_CALLED_PARTY,IPO_STRINGLEN);	
			targetNumber = getString(buffer, OFFSET_TARGET,IPO_STRINGLEN);	
			// IP bytes are copied in stored order; getIPString prints them reversed.
			for(int i=0;i<ipAddress.length;i++)
				ipAddress[i] = buffer[OFFSET_IP+i];
			callingPartyName = getString(buffer, OFFSET_CALLING_PARTY_NAME, IPO_STRINGLEN);
			calledPartyName = getString(buffer, OFFSET_CALLED_PARTY_NAME, IPO_STRINGLEN);
			// Only the low bit of the flags byte marks an outgoing call.
			outgoing = (buffer[OFFSET_FLAGS]&1) == 1;
		} catch (UnsupportedEncodingException usce) 
		{
			log.error("UnsupportedEncodingException " + usce.getMessage());
			throw new ParseException(usce.getMessage(), 0);
		}
		log.debug("parsed alch block of length " + length);
	}

	private String getString(byte[] buffer, int start, int length) throws UnsupportedEncodingException 
	{
		// Each string is a fixed 32-byte field decoded as UTF-8; trim drops surrounding spaces and
		// NUL padding, since it removes every char up to U+0020 at both ends.
		return new String(buffer,start,length,IPO_CHARSET).trim();
	}
	public Date getStartedAt() 
	{
		// Converts the stored seconds to milliseconds and shifts them by the JAN1901UTC constant;
		// a zero start time yields that constant itself as the Date.
		return new Date((startedAt*1000)+JAN1901UTC);
	}
	public String getCallingParty() 
	{
		return callingParty;
	}
	public String getCallingPartyName() 
	{
		return callingPartyName;
	}
	public String getCalledParty() 
	{
		return calledParty;
	}
	public String getCalledPartyName() 
	{
		return calledPartyName;
	}
	public String getTargetNumber() 
	{
		return targetNumber;
	}
	public boolean isOutgoing()
	{
		return outgoing;
	}
	public boolean isInternal() 
	{
		return internal;
	}
	public float getDuration() 
	{
		// Float division of the inherited length by the average byte rate; a zero rate gives
		// infinity or NaN rather than an exception.
		return (float)getLength()/getAvgBytesPerSec();
	}	
	public String getIPString()
	{
		StringBuffer ipadd=new StringBuffer();
		// Bytes are printed from index 3 down to 0, so stored bytes 4, 3, 2, -56 print as
		// 200.2.3.4.
		for(int i=3;i>=0;i--)
		{
			if(ipadd.length()>0)
				ipadd.append(".");
			// by convention all java integer types are signed, but
			// we want to deal with them unsigned, hence the following code
			int n = ipAddress[i];
			if(n<0)
				n += 256;
			ipadd.append(n);
		}
		return ipadd.toString();
	}
	public boolean isLicensed()
	{
		// Sums the two license bytes and the four IP bytes as signed values and compares only the
		// low 8 bits. Example: licenseA 10, licenseB 3 and all IP bytes 0 sum to 13, so it counts
		// as licensed; licenseA 0 always fails.
		int checksum = licenseA+licenseB;
		for(int i=0;i<4;i++)
			checksum += ipAddress[i];
		return (licenseA!=0) && ((checksum&0xff)==13);
	}
	/**
	 * Entry point that parses one fixed local file and prints any read or parse error.
	 */
	public static void main(String[] args)
	{
		try
		{
			InputStream stream = new FileInputStream("/avaya/ip office/wav/MSG3262601628.wav");
			IPOWavParser wp = new IPOWavParser();
			wp.parse(stream);
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}
}
