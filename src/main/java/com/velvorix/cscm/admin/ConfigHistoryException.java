/*
 * Checked exception signalling that configuration history could not be read or verified.
 */
package com.velvorix.cscm.admin;

public class ConfigHistoryException extends Exception {

	public ConfigHistoryException(String message)
	{
		super(message);
	}

}
