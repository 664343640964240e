/*
 * Linux drive that reads the disc straight from its device node through RAFAdapter and the ISO
 * 9660 classes. Files are found in the root folder of the supplementary volume descriptor, and
 * blank state falls back to checking whether the descriptor area is all zeros.
 */
package com.velvorix.dvdarchive;

import com.velvorix.iso.DirectoryEntry;
import com.velvorix.iso.ISOException;
import com.velvorix.iso.ISOInputStream;
import com.velvorix.iso.RAFAdapter;
import com.velvorix.iso.RandomAccessDevice;
import com.velvorix.iso.VolDesc;
import com.velvorix.ndvdjni.DVDException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LinuxArchiveDrive extends ArchiveDrive
{
	public LinuxArchiveDrive(String device, File exepath)
	{
		super(device, exepath);
	}
	
	public ArchiveMedium getArchiveMedium()
	{
		return new LinuxArchiveMedium(this);
	}
	
	public RandomAccessDevice getRAF() throws IOException
	{
		return new RAFAdapter(device);
	}
	
	/**
	 * Names are compared in upper case by prefix, so "DATA" matches "DATA.TAR"; when several
	 * entries match, the last one in folder order wins.
	 */
	public InputStream getInputStream(String filename) throws IOException
	{
		filename=filename.toUpperCase();
		
		try {
			RandomAccessDevice raf=getRAF();
			
			VolDesc vd=new VolDesc(raf,2048*17);
			
			DirectoryEntry[] files=vd.getRootDir().listFiles(raf);
			
			log.debug("Looking for dvd file: "+filename);
			
			DirectoryEntry de=null;
			for (int i=0; i<files.length; i++) {
				String fname=files[i].getName().toUpperCase();
				if (fname.startsWith(filename)) de=files[i];
			}
			
			if (de==null) throw new IOException("DVD file not found");
			
			return new ISOInputStream(raf,de.getLocation(),de.getLength());
		}
		catch (ISOException ex) {
			// Only the message of the ISOException is kept in the IOException.
			throw new IOException("ISOException: "+ex.getMessage());
		}
	}
	
	/**
	 * Burns with the csgrowisofs program inside exepath.
	 */
	protected String getBurnCommand() { return new File(exepath,"csgrowisofs").getAbsolutePath(); }
	protected ArrayList<String> getOSSpecifics(boolean erase)
	{
		ArrayList<String> list=new ArrayList<String>();
		
		// A different force option is passed for erasing and for appending writes.
		list.add(erase?"-use-the-force-luke=tty":"-use-the-force-luke=notray");
		
		return list;
	}
	
	/**
	 * A disc counts as blank when the drive reports it so, or when the first 128 bytes of sector
	 * 16 (byte 32768) are all zero.
	 */
	public boolean isBlank() throws DVDException
	{
		if (super.isBlank()) {
			log.debug("medium is brand new");
			return true;
		}
		
		RandomAccessDevice raf=null;
		try {
			raf=getRAF();
			
			byte[] buffer=new byte[128];
			raf.seek(2048*16);
			raf.read(buffer);
			
			for (byte b: buffer) if (b!=0x00) return false;
			
			log.debug("disk appears erased");
			return true;
		}
		catch (IOException ex) {
			// Read failures surface as DVDException so callers see the same type as from the drive
			// check.
			throw new DVDException("exception checking blank state: "+ex.getMessage());
		}
		finally {
			if (raf!=null) raf.close();
		}
	}
}
