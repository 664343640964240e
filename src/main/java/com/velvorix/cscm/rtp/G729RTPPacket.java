/*
 * Builds G.729 RTP packets whose payloads are 10-byte frames: gaps and silence get a fixed frame,
 * and masking loops over a 2000-byte buffer that the static initializer fills with silence, then
 * starts with two copies of a beep loaded from a wav file.
 */
package com.velvorix.cscm.rtp;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.wave.WavParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * This class extends the general RTP packet but deals specifically with G729 voice frames.
 */

public class G729RTPPacket extends RTPPacket{
	private static byte[] silenceFrame =
		// return the static bytes of a silence frame
	{(byte)0x78, (byte)0x73, (byte)0x6f, (byte)0x40, (byte)0x00, (byte)0xfa, (byte)0xdb,  (byte)0x00,  (byte)0x07, (byte)0xd6};

	private static byte[] beep = new byte[250];
	private static byte[] beepbeep = new byte[2000];
	
	static {
		int i;
		for (i=0;i<beep.length/10;i++)
			System.arraycopy(silenceFrame, 0, beep, i*10, 10);	
		for (i=0;i<beepbeep.length/10;i++)
			System.arraycopy(silenceFrame, 0, beepbeep, i*10, 10);	

		try {
			File wavdir = new File(CSCMProperties.getWitnessHome(), "wav");
			File beepfile = new File(wavdir, "beepg729A.wav");
			InputStream is = new FileInputStream(beepfile);
			WavParser wp = new WavParser();
			wp.parse(is);
			// Reads audio just past the parsed header; a short file leaves the rest of beep as
			// silence.
			is.read(beep,0,Math.min(wp.getLength(), beep.length));
			is.close();
		}
		catch (Exception e){
			log.fatal("Exception loading beep buffer: "+e.getMessage());
		}
		// Runs even when loading failed, so the mask is then pure silence.
		System.arraycopy(beep, 0, beepbeep, 0, 250);
		System.arraycopy(beep, 0, beepbeep, 250, 250);
	}
	
	public G729RTPPacket(){
		this(60, null);
	}
	
	public G729RTPPacket(int packetSizeMS, String masterkey){
		super(packetSizeMS, masterkey);
		// initialise the payload type for G729
		setPayloadType((byte)18);				
	}

	@Override
	public int getBytesPerMillisecond(){
		return 1;
	}
	
	@Override
	public void fillSilence(int skipbytes) {
		updateHeader();
		// Rounds the skip down to whole frames, e.g. 25 becomes 20; the 12 below skips the RTP
		// header.
		skipbytes = (skipbytes/10)*10;
		int frames = (payloadsize-skipbytes)/10;
		for (int i=0;i<frames;++i)
			System.arraycopy(silenceFrame, 0, buffer.array(), 12+skipbytes+(i*10), 10);
	}

	@Override
	public void fillGap(byte[] buffer, int offset) {
		int frames = payloadsize/10;
		log.debug("G729 fillGap with "+frames+" frames");
		for (int i=0;i<frames;++i)
			System.arraycopy(silenceFrame, 0, buffer, offset+(i*10), 10);
	}
	
	@Override
	public void mask(){
		// Wraps before overrunning: with a 60-byte payload, a counter of 1980 resets to 0.
		if (maskCounter+payloadsize>beepbeep.length)
			maskCounter=0;
		System.arraycopy(beepbeep, maskCounter, buffer.array(), 12, payloadsize);
		maskCounter += payloadsize;
	}

}
