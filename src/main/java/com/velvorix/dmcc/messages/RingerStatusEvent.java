package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The device's ringer changed; patterns 11 to 13 ring.
 */
public class RingerStatusEvent extends IncomingMessage {
	private final int ringPattern;

	public RingerStatusEvent(Element e) {
		super(e);
		// Only patterns 11 to 13 mean the device is ringing.
		ringPattern = (int) number(e, "ringPattern");
	}

	public int getRingPattern() {
		return ringPattern;
	}
}
