package com.velvorix.iso;

/**
 * Raised when disc data does not match the expected ISO 9660 layout.
 */
public class ISOException extends Exception
{
	public ISOException(String message)
	{
		super(message);
	}
}
