package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The far end's media for the device: where to send RTP, the codec ("g711U" or "g729A"), the
 * packet size in ms, and for SRTP the protocol and the keys as "[h1,...,h16]" (16 hex bytes). A
 * null protocol means plain RTP.
 */
public class MediaStartEvent extends IncomingMessage {
	private final String rtpAddress;
	private final int rtpPort;
	private final int packetSize;
	private final String codec;
	private final String protocol;
	private final String receiveKey;
	private final String transmitKey;

	public MediaStartEvent(Element e) {
		super(e);
		rtpAddress = text(e, "rtpAddress");
		// A missing port or packet size reads as 0.
		rtpPort = (int) number(e, "rtpPort");
		packetSize = (int) number(e, "packetSize");
		codec = text(e, "codec");
		protocol = text(e, "protocol");
		// Keys stay in their "[h1,...,h16]" text form; parsing them is left to the listener.
		receiveKey = text(e, "receiveKey");
		transmitKey = text(e, "transmitKey");
	}

	public String getRtpAddress() {
		return rtpAddress;
	}

	public int getRtpPort() {
		return rtpPort;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public String getCodec() {
		return codec;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getReceiveKey() {
		return receiveKey;
	}

	public String getTransmitKey() {
		return transmitKey;
	}
}
