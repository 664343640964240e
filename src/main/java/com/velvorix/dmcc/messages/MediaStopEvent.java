package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The media of the device ended.
 */
public class MediaStopEvent extends IncomingMessage {
	/**
	 * Holds only the type; the listener it is routed to identifies the device.
	 */
	public MediaStopEvent(Element e) {
		super(e);
	}
}
