package com.velvorix.cscm.rtp;

import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g726jni.G726jniException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Buffer for incoming RTP packets
 */
public class ReorderBuffer
{
  private static Logger log = Logger.getLogger(ReorderBuffer.class);

  public static final int OK = 0;
  public static final int FULL = 1;

  /**
   * The sequencer takes only payload sizes that divide 60000 bytes evenly.
   */
  public static final int BUFFER_SIZE = 60000;

  private byte[] buffer = new byte[BUFFER_SIZE];
  private byte[] compressbuf;
  private G726jniCodec codec;
  private short firstSequence;
  private short expectedSeq;
  private int writtenTo = 0;
  private Set<Short> lostNumbers = new HashSet<Short>();
  /**
   * A buffer takes packets only between setFirstSequence and the next write or clear.
   */
  private boolean writable = false; //can only fill a buffer immediately after initialising it - any further packets arriving must be out-of-seq


  public ReorderBuffer(G726jniCodec codec, byte[] compressbuf)
  {
	  this.codec = codec;
	  this.compressbuf = compressbuf;
  }

  public short getFirstSequence()
  {
    return firstSequence;
  }

  public boolean isWritable() {
	  return writable;
  }

  /**
  * Sets the sequence number of the first packet in this buffer
  * and makes the buffer writable
  * @param firstSequence The new FirstSequence value
  */
  public void setFirstSequence(short firstSequence)
  {
    this.firstSequence = firstSequence;
    expectedSeq = firstSequence;
    log.debug("first sequence being set to " + firstSequence);
    writable = true;
  }

  /**
  * This code handles both packet loss and out of sequence packets
  * We keep track of the expected sequence number and transfer the
  * payload into the buffer, filling any gaps with silence
  * A packet with a sequence number lower than expected fills in
  * a gap recorded earlier

  * @param p the RTP packet
  * @return indication of any overflow
  */
  public int handlePacket(RTPPacket p, short seq)
  {
    //check that the packet is not off the end of the buffer
    int pls = p.getPayloadsize();
    // A packet at or past the slot after the last one fills the rest with silence and reports
    // FULL; the caller must then pass it to the next buffer.
    if (RTPPacketSequencer.sequenceGreaterOrEqual(seq, (short) (firstSequence + BUFFER_SIZE / pls))) {
      log.debug("off end of reorder buffer: " + seq + ":" + firstSequence + ":" + pls);
      //fill up to buffer end with silence
      while(writtenTo < BUFFER_SIZE) {
          p.fillGap(buffer, writtenTo);
          writtenTo += pls;
          }
      return FULL;
    }

    //work out offset in the buffer and copy the data in
    short seqDiff = (short)(seq - firstSequence);
    int offset = seqDiff*pls;
    // These bounds checks log and skip packets that fall outside the buffer.
    if (offset < 0 || offset + pls > BUFFER_SIZE) {
        log.fatal("copypayload offset was " + offset);
        log.fatal("firstseq=" + firstSequence + " expected=" + expectedSeq + " seq=" + seq);
    }
    else {
    	p.copyPayloadTo(buffer, offset);
    	// writtenTo follows the furthest packet copied, so a late packet never makes it smaller.
    	writtenTo = Math.max(writtenTo, offset + pls);
    }
    
    //update expected value
    if (seq == expectedSeq) {
        expectedSeq++;
    } else {
        short diff = (short)(seq - expectedSeq);
        //if +ve then we've missed some sequence numbers, so fill in the gaps
        if (diff > 0) {
            // A short loop would never end if seq were near 32767, because s would wrap before
            // reaching it.
            for (short s = expectedSeq; s < seq; s++) {
		short gapDiff = (short)(s - firstSequence);
		int gapOffset = gapDiff*pls;
		if (gapOffset >= 0 && gapOffset + pls <= BUFFER_SIZE)
			p.fillGap(buffer, gapOffset);
                log.debug("filling gap: " + s);
                lostNumbers.add(s);
            }
            expectedSeq = (short)(seq + 1);
        }
        else {
            //remove seq from the lost set
            lostNumbers.remove(seq);
            log.debug("filled a gap (or got duplicate)");
        }
    }
    return OK;
  }

  public int writeToFile(WavFileAdapter wfa, MessageDigest md) throws IOException {
	  writable = false;
	  int len = writtenTo;
	  byte[] buf = buffer;
	  if (writtenTo > 0) {
		  if (codec != null) {
			  try {
				  codec.encode(1, buffer, compressbuf, writtenTo);
			  } catch (G726jniException e) {
				  log.error("Compress error: " + e.getMessage());
			  }
			  // The G.726 encoder writes one quarter as many bytes as the u-law input.
			  len = writtenTo / 4;
			  buf = compressbuf;
		  }
		  log.debug("writing " + len + " bytes");
		  wfa.writeData(buf, 0, len);
		  if (md != null)
			  md.update(buf, 0, len);
	  }
	  return len;
  }
  
  public int clear() {
	  int ret = lostNumbers.size();
	  lostNumbers = new HashSet<Short>();
	  writtenTo = 0;
	  writable = false;
	  return ret;
  }
  
  public int getLostPacketCount() {
	  return lostNumbers.size();
  }

}
