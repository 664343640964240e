/*
 * Builds G.711 u-law RTP packets with payload type 0 at 8 bytes per millisecond, and fills
 * payloads either with a fixed filler byte or with slices of a beep pattern. The static
 * initializer runs once per class load and needs witness.home already in CSCMProperties. Without
 * it, or without a readable wav file, the load fails and is only logged, so every beep stays
 * filler.
 */
package com.velvorix.cscm.rtp;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.wave.WavParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ULawRTPPacket extends RTPPacket
	{
	
	/**
	 * 2000 bytes at 8 bytes per millisecond is 250 ms; beepbeep's 16000 bytes is 2 s, of which the
	 * first 500 ms hold two beeps and the rest is filler.
	 */
	private static byte[] beep = new byte[2000]; // 250 ms
	private static byte[] beepbeep = new byte[16000];
	
	
	static
		{
		int i;
		
		for(i = 0; i < beep.length; i++)
			beep[i] = (byte)0xfe;
		for(i = 0; i < beepbeep.length; i++)
			beepbeep[i] = (byte)0xfe;
		
		try
			{
			File wavdir = new File(CSCMProperties.getWitnessHome(), "wav");
			File beepfile = new File(wavdir, "beepg711U.wav");
			InputStream is = new FileInputStream(beepfile);
			WavParser wp = new WavParser();
			wp.parse(is);
			is.read(beep, 0, Math.min(wp.getLength(), beep.length));
			is.close();
			}
		catch(Exception e)
			{
			log.fatal("Exception loading beep buffer: " + e.getMessage());
			}
		
		System.arraycopy(beep, 0, beepbeep, 0, 2000);
		System.arraycopy(beep, 0, beepbeep, 2000, 2000);
		
		}
	
	
	public ULawRTPPacket()
		{
		this(60, null);
		}
	
	public ULawRTPPacket(int packetSizeMS, String masterkey)
		{
		super(packetSizeMS, masterkey);
		setPayloadType((byte)0);
		}
	
	public int getBytesPerMillisecond()
		{
		return 8;
		}
	
	/**
	 * Payload bytes start after the 12-byte RTP header, and the first skipbytes payload bytes are
	 * kept.
	 */
	public void fillSilence(int skipbytes)
		{
		updateHeader();
		for(int i = skipbytes; i < payloadsize; i++)
			buffer.put(i + 12, (byte)0xfe);
		}
	
	public void fillGap(byte[] buffer, int offset)
		{
		for(int i = 0; i < payloadsize; i++)
			buffer[i + offset] = (byte)0xfe;
		}
	
	
	public void mask()
		{
		// Wraps when the next slice would overrun; with a 480-byte payload, 33 slices use 15840
		// bytes, so the 34th restarts at 0.
		if(maskCounter + payloadsize > beepbeep.length)
			maskCounter = 0;
		System.arraycopy(beepbeep, maskCounter, buffer.array(), 12, payloadsize);
		maskCounter += payloadsize;
		}
	
	}
