/*
 * Puts received RTP payloads into a wav file in sequence order. Two ReorderBuffers alternate: the
 * current one takes in-order packets, while the other still takes late packets from the span
 * before it. When a packet lies past the current span, the older buffer is written out, cleared
 * and reused for the next span. setRaf must come first: it writes a placeholder header and, when
 * encrypting, starts a SHA-256 digest that every buffer write feeds. closeFile flushes both
 * buffers, rewrites the header with the final length and fingerprint, and raises no-audio or loss
 * alarms.
 */
package com.velvorix.cscm.rtp;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.EncryptionUtil;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g726jni.G726jniException;
import com.velvorix.util.wave.EyretelWavHeader;
import com.velvorix.util.wave.G711WavHeader;
import com.velvorix.util.wave.G729WavHeader;
import com.velvorix.util.wave.WavHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RTPPacketSequencer {
	
	private static Logger log = Logger.getLogger(RTPPacketSequencer.class);

	private ReorderBuffer[] buffers = new ReorderBuffer[2];
	private int activeBuffer = 0;
	private short nextSeq = 0;
	private boolean startup = true;
	private WavFileAdapter wfa = null;
	private int totalBytes = 0;
	private int totalLosses = 0;
	private int totalPackets = 0;
	private byte payloadtype;
	private String counterparty;
	private boolean docompress;
	private boolean encrypting;
	private MessageDigest md;
	
	public RTPPacketSequencer(byte payloadtype, boolean allowcompress) {
		this.payloadtype = payloadtype;
		// G.726 compression only applies to u-law; if the codec cannot be created, raw G.711 is
		// written instead.
		docompress = allowcompress && payloadtype == RTPPacket.PAYLOADTYPE_ULAW;
		encrypting = SystemBean.getInstance().isEncrypting();
		G726jniCodec codec = null;
		byte[] compressbuf = null;
		if (docompress)
			try {
				codec = new G726jniCodec();
				// 15000 bytes is a quarter of a 60000-byte buffer, matching writeToFile's
				// compressed length of writtenTo / 4; both buffers share it because they are
				// written one at a time.
				compressbuf = new byte[15000];
			} catch (G726jniException e) {
				log.warn("Compression disabled: " + e.getMessage());
				docompress = false;
			}
		buffers[0] = new ReorderBuffer(codec, compressbuf);
		buffers[1] = new ReorderBuffer(codec, compressbuf);
	}
	
	public void setRaf(WavFileAdapter wfa, String counterparty, long inum) throws IOException {
		this.wfa = wfa;
		// A zero-length placeholder so data follows the header; closeFile overwrites it with the
		// real totals.
		WavHeader wh = new G711WavHeader((short) 7, 0);
		wh.setStartTime(new Date());
		if (encrypting) {
			wh.setFinger(new byte[32]);
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				//can't reach here
			}
			// The digest starts with the decimal ASCII form of inum.
			md.update(Long.toString(inum).getBytes("US-ASCII"));
		}
		wfa.writeHeader(wh);
		this.totalBytes = 0;
		this.counterparty = counterparty;
	}
	
	public byte getPayloadtype() {
		return payloadtype;
	}
	
	public void handlePacket(RTPPacket p) throws IOException {
		if (wfa == null)
			return;
		
		//make sure this is a payload size we can handle
		int pls = p.getPayloadsize();
		// Buffers hold a whole number of packets, e.g. 160-byte payloads give 375 per buffer.
		if (ReorderBuffer.BUFFER_SIZE % pls != 0) {
			log.error("Invalid payloadsize of " + pls);
			Alarms.addFiltered(2, counterparty, "alarms.rtp.badpacket", counterparty, null);
			return;
		}
		
		totalPackets++;
		
		short seq = p.getSeq();
		ReorderBuffer buffer = currentBuffer();
		if (startup) {
			startup = false;
			nextSeq = seq;
			buffer.setFirstSequence(seq);
		}
		
		// A packet whose seq lies before the current buffer's start (wrap-aware) belongs to the
		// previous span and goes to the other buffer, or is dropped once that buffer has been
		// written.
		if (seq != nextSeq && (short) (seq - buffer.getFirstSequence()) < 0) {
			log.debug("out of seq");
			//nothing to do but dump it into the other buffer, and hope 
			//we have not run out of room
			if (otherBuffer().isWritable())
				otherBuffer().handlePacket(p, seq);
		}
		else {
			switch (buffer.handlePacket(p, seq)) {
			
			case ReorderBuffer.FULL:
				int rc;
				do {//write out the content, set up the new reorder buffer, place this
					//packet into it, and go round again if full
					totalBytes += otherBuffer().writeToFile(wfa, md);
					totalLosses += otherBuffer().clear();
					short nextBufferSeq = (short) (currentBuffer().getFirstSequence() + ReorderBuffer.BUFFER_SIZE / p.getPayloadsize());
					otherBuffer().setFirstSequence(nextBufferSeq);
					rc = otherBuffer().handlePacket(p, seq);
					flipBuffers();
				} while (rc == ReorderBuffer.FULL);
			
			case ReorderBuffer.OK:
				break;
			}
			
		}				
		
		// Counts accepted packets, not the seq actually received.
		nextSeq++;
	}
	
	public void closeFile(Date startTime) throws IOException {
		if (wfa == null)
			return;
		//Get the rest of the audio!!
		totalBytes += otherBuffer().writeToFile(wfa, md);
		totalBytes += currentBuffer().writeToFile(wfa, md);
		totalLosses += otherBuffer().clear();
		totalLosses += currentBuffer().clear();
		String codec;
		WavHeader wh; //header type depends on the codec written
		switch (payloadtype) {
		case RTPPacket.PAYLOADTYPE_G729:
			codec = "G.729A";
			wh = new G729WavHeader(totalBytes);
			break;
		default:
			if (docompress) {
				codec = "G.726";
				wh = new EyretelWavHeader(0, totalBytes);
			}
			else {
				codec = "G.711";
				wh = new G711WavHeader((short) 7, totalBytes);
			}		
		}
		wh.setStartTime(startTime);
		if (encrypting) {
			wh.setFinger(new byte[32]);
        	ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        	wh.write(baos);
        	// The digest covers 62 header bytes from offset 52, serialized while the fingerprint
        	// is still zeros, after all audio data.
        	md.update(baos.toByteArray(), 52, 62);
        	wh.setFinger(EncryptionUtil.encryptBinaryStrong(md.digest()));
        	md = null;
		}
		wfa.writeHeader(wh);
		wfa.close();
		wfa = null;
		log.info("wrote " + codec + " wav file with " + totalBytes + " bytes of payload");
		if (totalBytes == 0 && System.currentTimeMillis() - startTime.getTime() > 15000L && counterparty != null)
			Alarms.generateAlarm("alarms.rtp.nopackets", 3, counterparty, null);
		//make sure does not cause errors, eg divide by 0 errors
		if (totalPackets == 0)
			totalPackets = 1;
		double ratio = (double) totalLosses / (double) totalPackets;
		if (ratio > 0)
			log.warn("Packet loss ratio was " + ratio);
		if (ratio > 0.05 && totalPackets > 1000 && counterparty != null) {
			// The packet-loss alarm is keyed by the counterparty text before its first colon.
			String key = counterparty.split(":")[0];
			Alarms.addFiltered(2, key, "alarms.rtp.packetloss", key, null);
		}
	}
	
	private ReorderBuffer currentBuffer() {
		return buffers[activeBuffer];
	}
	
	private ReorderBuffer otherBuffer() {
		return buffers[1 - activeBuffer];
	}
	
	private void flipBuffers() {
		activeBuffer = 1 - activeBuffer;
	}
	
	/*
	 * Sequence ordering allowing for 16-bit wraparound
	 */
	public static boolean sequenceGreaterOrEqual(short first, short second) {
		if (first == second)
			return true;
		short diff = (short) (first - second);
		return diff > 0 && diff < 2000;
		
	}

}
