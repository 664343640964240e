/*
 * Holds the code and reason of an unregistration event, both read once from the element.
 */
package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The server dropped the device's registration.
 */
public class TerminalUnregisteredEvent extends IncomingMessage {
	private final int code;
	private final String reason;

	public TerminalUnregisteredEvent(Element e) {
		super(e);
		// A missing code reads as 0, while text that is not a number throws.
		code = (int) number(e, "code");
		reason = text(e, "reason");
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
