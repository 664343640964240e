package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A message from the server, read from its XML element. The base of the typed messages, and the
 * type of any event that has none of its own.
 */
public class IncomingMessage {
	private final String type;

	public IncomingMessage(Element e) {
		type = e.getTagName();
	}

	/**
	 * @return the element name of the message
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the text of the first element named tag within e, or null if there is none
	 */
	public static String text(Element e, String tag) {
		// getElementsByTagName searches all descendants, so a nested element of the same name can
		// match.
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * @return the number in the first element named tag within e, or 0 if there is none
	 */
	protected static long number(Element e, String tag) {
		String s = text(e, tag);
		// Trimmed because the element text may carry whitespace; non-numeric text throws
		// NumberFormatException.
		return s == null ? 0 : Long.parseLong(s.trim());
	}
}
