/*
 * Builds, encrypts, sends, receives and decrypts fixed-size RTP datagrams in one reused buffer: a
 * 12-byte header, then the payload. Subclasses chosen by getByCodec supply bytes per millisecond,
 * silence, gap filling and masking. To send, fillAudio, fillSilence or copyPayloadFrom load the
 * payload and advance sequence and timestamp, then send encrypts in place and transmits. To
 * receive, receiveAndProcess drains the channel, decrypts and passes each packet to a sequencer
 * and copy clients. With a master key, AES counter mode is used, its counter block built from a
 * derived salt, SSRC, rollover counter and sequence number.
 */
package com.velvorix.cscm.rtp;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public abstract class RTPPacket {
	
	public static final int HEADER_SIZE = 12;
	
	public static final int HEADER_VERSION_OFFSET = 0;
	public static final int HEADER_PT_OFFSET = 1;
	public static final int HEADER_SSRC_OFFSET = 8;
	public static final int HEADER_SEQ_OFFSET = 2;
	public static final int HEADER_TS_OFFSET = 4;
	
	public static final byte PAYLOADTYPE_ULAW = 0;
	public static final byte PAYLOADTYPE_G729 = 18;
	
	protected static Logger log = Logger.getLogger(RTPPacket.class);
	
	protected ByteBuffer buffer;
	protected int payloadsize,
	tsrandom,
	ssrc;
	protected short seq;
	protected byte[] ke = null, ks = null;
	protected SecretKeySpec sks = null;
	protected Cipher maincipher = null;
	protected byte[] temppl = null;
	/**
	 * Rebuilt by updateIV before every encrypt or decrypt.
	 */
	protected byte[] iv = new byte[16];
	
	//rollover counter
	protected int roc = -1;
	/**
	 * Receive side: the rollover value the latest sequence numbers point to, moved into roc once
	 * the sequence reaches mid range.
	 */
	protected int lastRoc = 0;
	/**
	 * Big-endian bytes of the rollover value that updateIV XORs into iv[8..11].
	 */
	protected byte[] bRoc = {0, 0, 0, 0};
	protected int lastSplit = 0;
	
	/**
	 * True while the payload already holds silence written by an earlier fillSilence().
	 */
	protected boolean silenced = false;
	protected int maskCounter = 0;
	
	protected static final Random rng = new Random();
	
	public abstract int getBytesPerMillisecond();
	
	public abstract void fillSilence(int start);
	
	public abstract void fillGap(byte[] buffer, int pos);
	
	public abstract void mask();
	
	/**
	 * Without a cipher the payload still holds the earlier silence, so only the header advances;
	 * with a cipher, send replaced the payload with ciphertext, so it must be filled again.
	 */
	public void fillSilence() {
		if (silenced && maincipher == null) {
			updateHeader();
			return;
		}
		else
			fillSilence(0);
		silenced = true;
	}
	
	/**
	 * Any other codec name gives null.
	 */
	public static RTPPacket getByCodec(String codec, int packetSizeMS, String masterkey) {
		if (codec.equals("g711U"))
			return new ULawRTPPacket(packetSizeMS, masterkey);
		if (codec.equals("g729A"))
			return new G729RTPPacket(packetSizeMS, masterkey);
		return null;
	}
	
	/**
	 * getBytesPerMillisecond runs here before subclass field initializers, so implementations must
	 * not rely on instance fields. The SSRC falls in 0..999999999 and the timestamp offset in
	 * 100000..100999.
	 */
	protected RTPPacket(int packetSizeMS, String masterkey) {
		synchronized (rng) {
			ssrc = rng.nextInt(1000000000);
			tsrandom = rng.nextInt(1000) + 100000;
		}
		payloadsize = packetSizeMS * getBytesPerMillisecond();
		buffer = ByteBuffer.allocate(HEADER_SIZE + payloadsize);
		buffer.order(ByteOrder.BIG_ENDIAN);
		setVPXCC((byte) 0x80); //v=2
		setSSRC(ssrc);
		if (masterkey != null && masterkey.length() > 2) {
			try {
				byte[] zeros = new byte[16];
				// The first and last characters are dropped and the rest split on commas into 16
				// hex bytes; fewer entries or a bad value ends in the catch and leaves maincipher
				// null, so packets go out unencrypted.
				String skey = masterkey.substring(1, masterkey.length() - 1);
				String[] hex = skey.split(",");
				byte[] master = new byte[16];
				for (int i = 0; i < 16; i++) {
					master[i] = (byte) Integer.parseInt(hex[i], 16);
					zeros[i] = 0;
				}
				Cipher mastercipher = Cipher.getInstance("AES/ECB/NoPadding");
				mastercipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, "AES"));
				// Encrypting an all-zero block with the master key gives the session key.
				ke = mastercipher.doFinal(zeros);
				sks = new SecretKeySpec(ke, "AES");
				// Setting byte 7 to 2 gives a second block, the salt; its last two bytes are
				// cleared so the counter's block index starts at zero.
				zeros[7] = 2;
				ks = mastercipher.doFinal(zeros);
				ks[15] = ks[14] = 0;
				maincipher = Cipher.getInstance("AES/CTR/NoPadding");
				temppl = new byte[payloadsize];
			} catch (Exception e) {
				log.error("Exception creating the ciphers: " + e.getMessage());
				maincipher = null;
			}
		}
	}
	
	/**
	 *@return the byteOffset to use next
	 */
	public long fillAudio(RTPAudioFile rf, long byteOffset) throws EOFException {
		silenced = false;
		// Audio is read straight into the buffer behind the header; a short read is padded with
		// silence from where it stopped.
		int bytesaudio = rf.getSamples(byteOffset, buffer.array(), HEADER_SIZE, payloadsize);
		if (bytesaudio == 0)
			throw new EOFException();
		int missing = payloadsize - bytesaudio;
		if (missing > 0)
			fillSilence(bytesaudio);
		else
			updateHeader();
		// Advances by a whole payload even after a short read.
		return byteOffset + payloadsize;
	}
	
	protected void updateHeader() {
		// Pre-increment, so the first packet carries 1. On a wrap to 0, roc goes from -1 to 0 on
		// the first wrap and bRoc gets roc + 1, i.e. 1.
		setSeq(++seq);
		if (seq == 0) {
			roc++;
			log.debug("ROC set to " + roc);
			updatebRoc(roc + 1);
		}
		setTimestamp();
	}
	
	public int getInterPacketMillis() {
		return payloadsize / getBytesPerMillisecond();
	}
	
	public void send(DatagramChannel rtpSocket, SocketAddress contra) throws IOException {
		if (contra == null)
			return;
		if (maincipher != null)
			encrypt();
		// Resets position and limit so the full header and payload go out, whatever an earlier
		// receive left.
		buffer.position(0).limit(RTPPacket.HEADER_SIZE + payloadsize);
		rtpSocket.send(buffer, contra);
	}
	
	protected void encrypt() {
		updateIV();
		try {
			maincipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));
			maincipher.doFinal(buffer.array(), HEADER_SIZE, payloadsize, temppl, 0);
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		System.arraycopy(temppl, 0, buffer.array(), HEADER_SIZE, payloadsize);
	}
	
	public boolean receive(DatagramChannel rtpSocket) throws IOException {
		buffer.position(0);
		SocketAddress sa = rtpSocket.receive(buffer);
		if (sa == null)
			return false;
		// A datagram of any other payload length is rejected, which also ends the draining loop in
		// receiveAndProcess until its next call.
		if (buffer.position() - HEADER_SIZE != payloadsize)
			return false;
		silenced = false;
		return true;
	}
	
	public void receiveAndProcess(DatagramChannel rtpSocket, RTPPacketSequencer ps, Set<RTPHandler> copyClients, boolean mute) throws IOException {
		// The channel is non-blocking, so receive returns false once nothing is queued.
		while (receive(rtpSocket)) {
			if (maincipher != null)
				decrypt();
			// Masking comes after decryption, so it acts on plain audio.
			if (mute)
				mask();
			ps.handlePacket(this);
			if (copyClients.size() > 0) {
				Iterator<RTPHandler> it = copyClients.iterator();
				// A copy client that returns false is removed and gets no later packets.
				while (it.hasNext())
					if (!it.next().handleCopyRTPPacket(this))
						it.remove();
			}
		}
		return;
	}
	
	protected void decrypt() {
		// The rollover bytes must be current before updateIV folds them into the counter block.
		updateRoc(getSeq());
		updateIV();		
		try {
			maincipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));
			maincipher.doFinal(buffer.array(), HEADER_SIZE, payloadsize, temppl, 0);
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		System.arraycopy(temppl, 0, buffer.array(), HEADER_SIZE, payloadsize);
	}
	
	/**
	 * Counter block: salt XOR SSRC in bytes 4..7, rollover in 8..11, sequence in 12..13; bytes
	 * 14..15 stay zero for the cipher's block counter.
	 */
	protected void updateIV() {
		System.arraycopy(ks, 0, iv, 0, 16);
		iv[4] ^= buffer.get(8);
		iv[5] ^= buffer.get(9);
		iv[6] ^= buffer.get(10);
		iv[7] ^= buffer.get(11);
		iv[8] ^= bRoc[0];
		iv[9] ^= bRoc[1];
		iv[10] ^= bRoc[2];
		iv[11] ^= bRoc[3];
		iv[12] ^= buffer.get(2); //seq number
		iv[13] ^= buffer.get(3); //seq number
	}
	
	/**
	 * Example: after a wrap, a small positive seq sets lastRoc to roc + 1; a late packet from
	 * before the wrap (negative, abs below 0x2000) sets it back to roc; only a seq past 0x6000
	 * commits lastRoc into roc.
	 */
	protected void updateRoc(short seq) {
		int pseq = Math.abs(seq);
		if (pseq < 0x2000) {
			if (seq < 0)
				lastRoc = roc;
			else
				lastRoc = roc + 1;
		}
		else if (pseq > 0x6000)
			roc = lastRoc;
		if (lastRoc != lastSplit) {
			log.debug("ROC changed to " + lastRoc);
			lastSplit = lastRoc;
			updatebRoc(lastSplit);
		}
	}
	
	protected void updatebRoc(int roc) {
		bRoc[0] = (byte) ((roc >> 24) & 0xff);
		bRoc[1] = (byte) ((roc >> 16) & 0xff);
		bRoc[2] = (byte) ((roc >> 8) & 0xff);
		bRoc[3] = (byte) (roc & 0xff);
	}
	
	/**
	 * Discards every datagram already queued on the channel.
	 */
	public void flush(DatagramChannel rtpSocket) throws IOException {
		buffer.position(0);
		while (rtpSocket.receive(buffer) != null)
			buffer.position(0);
	}
	
	public void setSeq(short seq) {
		buffer.putShort(HEADER_SEQ_OFFSET, seq);
	}
	
	public short getSeq() {
		return buffer.getShort(HEADER_SEQ_OFFSET);
	}
	
	public void setTimestamp() {
		// Each sequence step adds 8 per millisecond of packet, e.g. 160 for 20 ms, on top of
		// tsrandom.
		int bigseq = roc * 65536 + (seq & 0xFFFF);
		int ts = bigseq * 8 * getInterPacketMillis() + tsrandom;
		buffer.putInt(HEADER_TS_OFFSET, ts);
	}
	
	public int getTimestamp() {
		return buffer.getInt(HEADER_TS_OFFSET);
	}
	
	public void setSSRC(int ssrc) {
		buffer.putInt(HEADER_SSRC_OFFSET, ssrc);
	}
	
	public int getSSRC() {
		return buffer.getInt(HEADER_SSRC_OFFSET);
	}
	
	public void setVPXCC(byte v) {
		buffer.put(HEADER_VERSION_OFFSET, v);
	}
	
	public byte getVPXCC() {
		return buffer.get(HEADER_VERSION_OFFSET);
	}
	
	public void setPayloadType(byte pt) {
		buffer.put(HEADER_PT_OFFSET, pt);
	}
	
	public byte getPayloadType() {
		return buffer.get(HEADER_PT_OFFSET); 
	}
	
	public int getPayloadsize() {
		return payloadsize;
	}
	
	public void copyPayloadTo(byte[] dest, int destPos) {
		System.arraycopy(buffer.array(), HEADER_SIZE, dest, destPos, payloadsize);
	}
	
	/**
	 * Copies only the payload, into a new buffer at position 0.
	 */
	public ByteBuffer copyBuffer() {
		ByteBuffer bb = ByteBuffer.allocate(payloadsize);
		System.arraycopy(buffer.array(), HEADER_SIZE, bb.array(), 0, payloadsize);
		return bb;
	}
	
	/**
	 * bb must be array-backed with at least payloadsize bytes from index 0; the header then
	 * advances as for a sent packet.
	 */
	public void copyPayloadFrom(ByteBuffer bb) {
		silenced = false;
		System.arraycopy(bb.array(), 0, buffer.array(), HEADER_SIZE, payloadsize);
		updateHeader();
	}

}
