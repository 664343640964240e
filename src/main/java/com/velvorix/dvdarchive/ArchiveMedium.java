/*
 * Reads the identity of the disc in an ArchiveDrive from its ISO 9660 supplementary volume
 * descriptor, opening the raw device for each lookup and closing it afterwards. Subclasses report
 * the space used.
 */
package com.velvorix.dvdarchive;

import com.velvorix.iso.DirectoryEntry;
import com.velvorix.iso.ISOException;
import com.velvorix.iso.RandomAccessDevice;
import com.velvorix.iso.VolDesc;
import com.velvorix.ndvdjni.DVDException;

import java.io.IOException;

public abstract class ArchiveMedium
{
	protected ArchiveDrive drive;
	
	public ArchiveMedium(ArchiveDrive drive)
	{
		this.drive=drive;
	}
	
	public abstract int kbused() throws DVDException;
	
	/**
	 * Sector 17 is at byte 2048*17 = 34816; a short label, or one that reads "CDROM", is not
	 * trusted and the root folder is searched for a .UID file instead.
	 */
	public String getLabel() throws IOException, ISOException
	{
		RandomAccessDevice raf=null;
		try {
			raf=drive.getRAF();
			
			VolDesc vd=new VolDesc(raf,2048*17);
			
			String label=vd.getLabel();
			if (label.length()>4 && !label.equalsIgnoreCase("CDROM")) return label;
				
			// search for .UID file for longer ID mapping
			DirectoryEntry[] files=vd.getRootDir().listFiles(raf);
			// For "ARCH0012.UID" the prefix is "ARCH0012" and its last four characters "0012"
			// parse to 12, which is above zero, so "ARCH0012" is returned; "AB.UID" is skipped
			// because its prefix is too short.
			for (int i=0; i<files.length; i++) {
				DirectoryEntry file=files[i];
				
				String fname=file.getName().toUpperCase();
				if (fname.endsWith(".UID")) {
					String prefix=fname.substring(0,fname.indexOf(".UID"));
					if (prefix.length()>4) {
						String number=prefix.substring(prefix.length()-4);
						try {
							int index=Integer.parseInt(number);
							if (index>0) return prefix;
						}
						// not a valid number
						catch (NumberFormatException ex) {}
					}
				}
			}
				
			// An empty string means no usable label and no matching .UID file was found.
			return "";
		}
		finally {
			if (raf!=null) raf.close();
		}
	}
	
	/**
	 * For prefix "arch" and label "ARCH0012" the suffix "0012" gives 12; a label that does not
	 * start with the prefix, or a suffix that is not a number, gives -1.
	 */
	public int getNumber(String prefix) throws IOException, ISOException
	{
		String label=getLabel().toUpperCase();
		
		if (!label.startsWith(prefix.toUpperCase())) return -1;
	
		String suffix=label.substring(prefix.length());
		try {
			return Integer.parseInt(suffix);
		}
		catch (NumberFormatException ex) {
			return -1;
		}
	}
}
