package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The outcome of a registration: code 1 is success, any other a refusal with a reason.
 */
public class RegisterTerminalResponse extends IncomingMessage {
	private final int code;
	private final String reason;

	public RegisterTerminalResponse(Element e) {
		super(e);
		// Narrowed to int on construction; callers test it against 1 for success.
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
