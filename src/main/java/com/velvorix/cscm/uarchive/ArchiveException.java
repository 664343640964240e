/*
 * Checked exception carrying only a message; when thrown out of the archive loop, it ends the
 * thread.
 */
package com.velvorix.cscm.uarchive;

public class ArchiveException extends Exception {
	public ArchiveException(String msg) {
		super(msg);
	}
}
