/*
 * Copies the fields of a call information response out of its element once, in the constructor.
 * Each field takes the first matching descendant, so the getters never touch the XML again.
 */
package com.velvorix.dmcc.messages;

import org.w3c.dom.Element;

/**
 * What the server knows of the call on a device. Any string may be null; a universal call id of 0
 * means none.
 */
public class GetCallInformationResponse extends IncomingMessage {
	private final String recordingExtension;
	private final String recordingExtensionName;
	private final String agentLoginID;
	private final String agentName;
	private final boolean incoming;
	private final long universalCallId;
	private final String vdnExtension;
	private final String vdnName;

	public GetCallInformationResponse(Element e) {
		super(e);
		recordingExtension = text(e, "recordingExtension");
		recordingExtensionName = text(e, "recordingExtensionName");
		agentLoginID = text(e, "agentLoginID");
		agentName = text(e, "agentName");
		// Only the exact text "true" counts, so "TRUE", padded text or a missing element all give
		// false.
		incoming = "true".equals(text(e, "incoming"));
		// The number is trimmed and parsed as a long, so text that is not a number throws
		// NumberFormatException out of this constructor.
		universalCallId = number(e, "universalCallID");
		vdnExtension = text(e, "vdnExtension");
		vdnName = text(e, "vdnName");
	}

	public String getRecordingExtension() {
		return recordingExtension;
	}

	public String getRecordingExtensionName() {
		return recordingExtensionName;
	}

	public String getAgentLoginID() {
		return agentLoginID;
	}

	public String getAgentName() {
		return agentName;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public long getUniversalCallId() {
		return universalCallId;
	}

	public String getVdnExtension() {
		return vdnExtension;
	}

	public String getVdnName() {
		return vdnName;
	}
}
