package com.velvorix.cscm.eware;

import java.util.UUID;

/**
 * A random 128-bit identifier, shown as 32 hex digits with dashes.
 */
public class RandomGUID {

	private UUID uuid = UUID.randomUUID();

	public String toString() {
		// UUID.toString gives lower-case hex, so it is upper-cased here for display.
		return uuid.toString().toUpperCase();
	}
}
