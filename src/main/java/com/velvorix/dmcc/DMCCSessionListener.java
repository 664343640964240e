package com.velvorix.dmcc;

/**
 * Told when a DMCCSession comes up and when it goes down.
 */
public interface DMCCSessionListener {
	/**
	 * the application session is open.
	 */
	void onSessionUp();

	/**
	 * called once per session: after a failed connect, a lost link or shutdown().
	 * 
	 * @param reason
	 */
	void onSessionDown(String reason);
}
