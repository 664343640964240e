/*
 * Medium in a Windows drive whose used space comes straight from the drive's kbused.
 */
package com.velvorix.dvdarchive;

import com.velvorix.ndvdjni.DVDException;

public class WinArchiveMedium extends ArchiveMedium
{
	public WinArchiveMedium(ArchiveDrive drive)
	{
		super(drive);
	}
	
	public int kbused() throws DVDException
	{
		return drive.kbused();
	}
}
