package com.velvorix.ndvdjni;

import java.io.File;

/**
 * Stand-in for the control of a DVD burner, which is a device this machine does not have. The
 * device path names an image file instead: no file is no medium, an empty file is a blank DVD+RW,
 * any other file is a written DVD+RW. Eject closes nothing.
 */
public class DVDDrive
{
	protected String device;

	/**
	 * Nothing to load: there is no native drive control.
	 */
	public static void loadLibrary(File libDir)
	{
	}

	protected DVDDrive(String device)
	{
		this.device = device;
	}

	public boolean isEmpty() throws DVDException
	{
		return !new File(device).isFile();
	}

	public String getMediaType() throws DVDException
	{
		return "DVD+RW";
	}

	public boolean isBlank() throws DVDException
	{
		return new File(device).length() == 0;
	}

	public void eject() throws DVDException
	{
	}

	/** KB (1000 bytes) written on the disc. */
	public int kbused() throws DVDException
	{
		return (int) (new File(device).length() / 1000);
	}
}
