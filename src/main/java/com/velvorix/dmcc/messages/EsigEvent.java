/*
 * Wraps an event carrying detected digits, read once from its digitsDetected child.
 */
package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * Digits detected in the device's media.
 */
public class EsigEvent extends IncomingMessage {
	private final String digitsDetected;

	public EsigEvent(Element e) {
		super(e);
		// Null if that child is absent.
		digitsDetected = text(e, "digitsDetected");
	}

	public String getDigitsDetected() {
		return digitsDetected;
	}
}
