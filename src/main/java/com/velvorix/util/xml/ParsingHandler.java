/*
 * Collects the character data SAX delivers between a subclass's startCollecting and getBody calls,
 * then turns the trimmed text into a date, long or int, raising a SAXException for text that does
 * not parse. Text outside that window is dropped.
 */
package com.velvorix.util.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base that collects element text on request and parses it as a date or number.
 */
public class ParsingHandler extends DefaultHandler {

	private StringBuffer body = new StringBuffer();
	private boolean collecting = false;
	private SimpleDateFormat dateFormat = null;

	public ParsingHandler() {
	}

	protected void setDateFormat(String pattern) {
		dateFormat = new SimpleDateFormat(pattern);
	}

	/** Starts collecting element text afresh. */
	protected void startCollecting() {
		// The buffer is reused, so this clears the text of the previous element.
		body.setLength(0);
		collecting = true;
	}

	/** The text collected since {@link #startCollecting()}; collecting stops. */
	protected String getBody() {
		collecting = false;
		return body.toString();
	}

	protected Date parseBodyDate() throws SAXException {
		// getBody stops collecting, so later character data is not appended.
		String s = getBody().trim();
		try {
			// setDateFormat must have been called first, since dateFormat starts as null.
			return dateFormat.parse(s);
		} catch (ParseException e) {
			throw new SAXException("bad date " + s);
		}
	}

	protected long parseBodyLong() throws SAXException {
		String s = getBody().trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new SAXException("bad number " + s);
		}
	}

	protected int parseBodyInt() throws SAXException {
		String s = getBody().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new SAXException("bad number " + s);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several calls, so the chunks are appended.
		if (collecting) body.append(ch, start, length);
	}
}
