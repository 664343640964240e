package com.velvorix.cscm.rtp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * A base class for RTCP packets.  Just nails out the methods for sending and receiving packets.
 */

public class RTCPPacket {
	
	protected ByteBuffer buffer = ByteBuffer.allocate(1000);
	
	public void send(DatagramChannel socket)
		throws IOException {
		
	}
	
	public void receive(DatagramChannel channel)
		throws IOException {
		buffer.position(0);
		channel.receive(buffer);		
	}
	
	/**
	 * Drain all packets from the given channel before returning - once we get a non-blocking channel the receive will
	 * not block and we can leave the channel in non-blocking mode for normal operation afterwards
	 * 
	 * @param channel
	 * @throws IOException
	 */
	public void flush(DatagramChannel channel)
		throws IOException {
		buffer.position(0);
		// Each packet read is discarded; the loop ends when a non-blocking receive returns null,
		// i.e. no packet waits.
		while (channel.receive(buffer)!=null)
			buffer.position(0);

	}




}
