/*
 * Reports space used on a disc in a Linux drive from the volume size in its descriptor.
 */
package com.velvorix.dvdarchive;

import com.velvorix.iso.RandomAccessDevice;
import com.velvorix.iso.VolDesc;
import com.velvorix.ndvdjni.DVDException;

import org.apache.log4j.Logger;

public class LinuxArchiveMedium extends ArchiveMedium
{
	private static Logger log=Logger.getLogger(LinuxArchiveMedium.class);
	
	public LinuxArchiveMedium(ArchiveDrive drive)
	{
		super(drive);
	}
	
	/**
	 * Size is sectors times 2048 divided by 1000, so 1000 sectors give 2,048,000 bytes and 2048;
	 * any failure is logged and gives 0.
	 */
	public int kbused() throws DVDException
	{
		RandomAccessDevice raf=null;
		try {
			raf=drive.getRAF();
			
			VolDesc voldesc=new VolDesc(raf,2048*17);
			return (int)(voldesc.getSize()/1000);
		}
		catch (Exception ex) {
			log.error("exception getting kbused: "+ex.getMessage());
			return 0;
		}
		finally {
			if (raf!=null) raf.close();
		}
	}
}
