package com.velvorix.ndvdjni;

/**
 * A failure to query or control the DVD drive.
 */
public class DVDException extends Exception
{
	public DVDException(String message)
	{
		super(message);
	}
}
