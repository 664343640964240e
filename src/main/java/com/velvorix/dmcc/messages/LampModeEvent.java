package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * A lamp changed: the button id, the colour (1 red, 3 green) and the mode (0 broken flutter, 1
 * flutter, 2 off, 3 steady, 4 wink, 7 flash).
 */
public class LampModeEvent extends IncomingMessage {
	private final int lamp;
	private final int lampColor;
	private final int lampMode;

	public LampModeEvent(Element e) {
		super(e);
		// Missing fields read as 0, so a missing lampMode looks the same as broken flutter.
		lamp = (int) number(e, "lamp");
		lampColor = (int) number(e, "lampColor");
		lampMode = (int) number(e, "lampMode");
	}

	public int getLamp() {
		return lamp;
	}

	public int getLampColor() {
		return lampColor;
	}

	public int getLampMode() {
		return lampMode;
	}
}
