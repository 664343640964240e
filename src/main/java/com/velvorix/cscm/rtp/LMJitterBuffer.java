package com.velvorix.cscm.rtp;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A simple first-in first-out buffer for legacy media packets - the oldest packet
 * is dropped when more than 4 packets are buffered.
 */
public class LMJitterBuffer {
	private static Logger log = Logger.getLogger(LMJitterBuffer.class);

	private ArrayList<ByteBuffer> list = new ArrayList<ByteBuffer>();
	private final Object lock = new Object();

	public void add(RTPPacket p){
		synchronized(lock){
			// Drops when more than 4 are held, so the list holds at most 5 after the add.
			if (list.size()>4){   // If we have more than 4 packets buffered the oldest one is dropped
				log.debug("packet dropped, list full");
				list.remove(0);
			}
			// Stores a copy, so the caller may reuse the packet buffer.
			list.add(p.copyBuffer());
		}
	}

	public ByteBuffer get(){
		synchronized(lock){
			if (list.size()==0)
				return null;
			return list.remove(0);
		}
	}
}
