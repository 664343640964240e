/*
 * Windows drive addressed by a one-letter drive name, reading raw sectors through the device path
 * and files through the mounted drive letter, and burning with starburn.exe from exepath.
 */
package com.velvorix.dvdarchive;

import com.velvorix.iso.RAFAdapter;
import com.velvorix.iso.RandomAccessDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WinArchiveDrive extends ArchiveDrive
{
	protected WinArchiveDrive(String device, File exepath)
	{
		super(device, exepath);
		
		// The check runs after super, so the name has already been stored when an invalid one is
		// rejected.
		if (device.length()!=1) throw new IllegalArgumentException("windows requires single digit drive name");
	}
	
	public ArchiveMedium getArchiveMedium()
	{
		return new WinArchiveMedium(this);
	}
	
	protected String getBurnCommand() { return new File(exepath,"starburn.exe").getAbsolutePath(); }
	protected ArrayList<String> getOSSpecifics(boolean erase)
	{
		ArrayList<String> list=new ArrayList<String>();
		
		// The -E option is added only when erasing.
		if (erase) list.add("-E");
		
		return list;
	}
	
	public RandomAccessDevice getRAF() throws IOException
	{
		// Drive "D" becomes the raw device path \\.\D: for sector access.
		return new RAFAdapter("\\\\.\\"+device+":");
	}
	
	public InputStream getInputStream(String filename) throws IOException
	{
		// Drive "D" and name "x.tar" open D:\x.tar through the mounted file system, not the ISO
		// reader.
		return new FileInputStream(device+":\\"+filename);
	}
}
