package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * The device went on or off hook.
 */
public class HookswitchEvent extends IncomingMessage {
	private final boolean offhook;

	public HookswitchEvent(Element e) {
		super(e);
		// Only the exact text "true" means off hook; a missing element means on hook.
		offhook = "true".equals(text(e, "offhook"));
	}

	public boolean isOffhook() {
		return offhook;
	}
}
