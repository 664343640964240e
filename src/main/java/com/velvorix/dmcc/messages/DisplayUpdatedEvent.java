/*
 * Wraps a display update event, reading its contentsOfDisplay text once from the element.
 */
package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The text on the device's display changed.
 */
public class DisplayUpdatedEvent extends IncomingMessage {
	private final String contentsOfDisplay;

	public DisplayUpdatedEvent(Element e) {
		super(e);
		// Null if the element has no contentsOfDisplay child.
		contentsOfDisplay = text(e, "contentsOfDisplay");
	}

	public String getContentsOfDisplay() {
		return contentsOfDisplay;
	}
}
