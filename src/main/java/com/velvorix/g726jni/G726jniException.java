package com.velvorix.g726jni;

/**
 * A failure of the G.726 codec.
 */
public class G726jniException extends Exception
{
	public G726jniException(String message)
	{
		// Thrown for an unknown law; the output stream passes the message on in an IOException.
		super(message);
	}
}
