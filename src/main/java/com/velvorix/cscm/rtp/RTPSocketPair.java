/*
 * Hands out pairs of non-blocking UDP channels on an even RTP port and the next odd port for RTCP,
 * within a configurable range. A static map, guarded by synchronizing on itself, holds weak
 * references to the pairs in use, so a port counts as free again once released or once its pair
 * has been collected. Finalization closes a pair's channels.
 */
package com.velvorix.cscm.rtp;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RTPSocketPair {
	
	private static Logger log = Logger.getLogger(RTPSocketPair.class);
	
	/**
	 * Default range gives 1000 pairs, 10000/10001 through 11998/11999; hiLimit is exclusive.
	 */
	private static int lowLimit = 10000;
	private static int hiLimit = 12000;
	private static final HashMap<Integer, WeakReference<RTPSocketPair>> allocated = new HashMap<Integer, WeakReference<RTPSocketPair>>(200);
	
	private DatagramChannel rtpChannel;
	private DatagramChannel rtcpChannel;
	private int port;
	
	public static void setLowLimit(int lowLimit) {
		// RTP ports are stepped by two from lowLimit, so an odd start would put RTP on odd ports.
		if ((lowLimit & 1) == 1)
			throw new IllegalArgumentException("low limit must be even");
		RTPSocketPair.lowLimit = lowLimit;
	}
	
	public static void setHiLimit(int hiLimit) {
		RTPSocketPair.hiLimit = hiLimit;
	}
	
	public static RTPSocketPair getRTPPair() throws SocketException {
		synchronized (allocated) {
			boolean bounced = false;
			RTPSocketPair pair = new RTPSocketPair();
			ports:
			for (int i = lowLimit; i < hiLimit; i+=2) {
				// Free means never allocated, released, or its pair collected without release.
				if (!allocated.containsKey(i) || allocated.get(i).get() == null) {
					pair.port = i;
					try {
						pair.rtpChannel = DatagramChannel.open();
						pair.rtpChannel.configureBlocking(false);
						pair.rtpChannel.socket().bind(new InetSocketAddress(i));
						pair.rtcpChannel = DatagramChannel.open();
						pair.rtcpChannel.configureBlocking(false);
						pair.rtcpChannel.socket().bind(new InetSocketAddress(i + 1));
					} catch (IOException e) {
						// A channel opened before the bind failed is closed here, and the same
						// pair object is tried on the next port.
						pair.closeSockets();
						bounced = true;
						continue ports;
					}
					// Registered only after both binds succeed, so a half-bound pair never claims
					// the port.
					allocated.put(i, new WeakReference<RTPSocketPair>(pair));
					if (bounced)
						//a port that looked free could not be bound
						log.debug("unexpected failure to allocate udp socket");
					log.info("allocated RTP pair at " + i);
					return pair;
				}
			}
			throw new SocketException("no ports left");
		}
	}

	/**
	 * @return the socket we'll send RTP data datagrams from
	 */
	public DatagramChannel getRtpChannel() {
		return rtpChannel;
	}

	/**
	 * @return the socket we'll send RTCP control datagrams from
	 */
	public DatagramChannel getRtcpChannel() {
		return rtcpChannel;
	}
	
	/**
	 * @return the port number of the RTP socket
	 */
	public int getPort() {
		return port;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeSockets();
	}

	private void closeSockets() {
		// Safe to call repeatedly; channels are nulled after closing and close errors are ignored.
		if (rtpChannel == null && rtcpChannel == null)
			return;
		log.debug("closing the UDP pair " + port);
		if (rtpChannel != null) {
			try {
				rtpChannel.close();
			} catch (IOException e) {
			}
			rtpChannel = null;
		}
		if (rtcpChannel != null) {
			try {
				rtcpChannel.close();
			} catch (IOException e) {
			}
			rtcpChannel = null;
		}
	}

	public void release() {
		log.debug("Releasing pair " + getPort());
		closeSockets();
		synchronized (allocated) {
			// The map entry is removed only after the channels are closed.
			allocated.remove(getPort());
		}
	}
		
	
}
