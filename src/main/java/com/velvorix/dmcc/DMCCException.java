package com.velvorix.dmcc;

/**
 * A request to the device and media control server failed: an error response, no response in
 * time, or no session to send it on.
 */
public class DMCCException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * connect passes this message unchanged to onSessionDown.
	 */
	public DMCCException(String message) {
		super(message);
	}
}
