/*
 * Callbacks for a socket owner: SocketHelper passes each delimited incoming message to
 * processCommand and reports timeouts through the on*Timeout methods.
 */
package com.velvorix.cscm.engine;

public interface SocketInterface {
	public void processCommand(String command);
	public void send(String msg);
	public void poll();
	public void slowpoll();
	public void onInactivityTimeout();
	public void onConnectTimeout();
	public void onReconnectTimeout();
}
