/*
 * Abstract optical drive that burns one file or folder to disc by running an external burner
 * program, and that picks a Windows or Linux subclass at runtime. Subclasses supply the burner
 * path, the OS-specific options, the raw-device reader and the way files are opened from the disc.
 * writeFile builds the argument list, starts the process and blocks until it exits, while two
 * threads log its output. label writes a small marker file and burns it with erase on, so the disc
 * gets a volume name and a .uid file that ArchiveMedium.getLabel can find again.
 */
package com.velvorix.dvdarchive;

import com.velvorix.iso.RandomAccessDevice;
import com.velvorix.ndvdjni.DVDDrive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class ArchiveDrive extends DVDDrive
{
	protected static Logger log = Logger.getLogger(ArchiveDrive.class);
	
	/**
	 * Chooses the subclass by the os.name prefix; any other system fails with
	 * IllegalArgumentException.
	 */
	public static ArchiveDrive getInstance(String device, File exepath)
	{
		String os=System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			return new WinArchiveDrive(device,exepath);
		}
		if (os.startsWith("Linux")) {
			return new LinuxArchiveDrive(device,exepath);
		}
		throw new IllegalArgumentException("no implementation for "+os);
	}
	
	/**
	 * Folder that holds the burner executable, resolved by getBurnCommand in each subclass.
	 */
	protected File exepath;
	
	protected ArchiveDrive(String device, File exepath)
	{
		super(device);
		this.exepath=exepath;
	}
	
	public abstract ArchiveMedium getArchiveMedium();
	public abstract RandomAccessDevice getRAF() throws IOException;
	public abstract InputStream getInputStream(String filename) throws IOException;
	protected abstract String getBurnCommand();
	protected abstract ArrayList<String> getOSSpecifics(boolean erase);
	
	/**
	 * The argument order is burner path, OS options, the -Z or -M switch with the device, then -R
	 * -J -V with the volume name, and the path to burn last.
	 */
	public void writeFile(File f, String volname, boolean erase) throws IOException
	{
		ArrayList<String> list=new ArrayList<String>();
		list.add(getBurnCommand());
		list.addAll(getOSSpecifics(erase));
		
		list.add(erase?"-Z":"-M");
		list.add(device);
		
		list.add("-R");
		list.add("-J");
		list.add("-V");
		list.add(volname);
		
		list.add(f.getAbsolutePath());
		
		
		// The array form passes each argument unsplit, so a volume name or path with spaces stays
		// one argument.
		Process burner=Runtime.getRuntime().exec(list.toArray(new String[0]));
		
		// Both output pipes are drained on their own threads so the burner cannot stall on a full
		// pipe buffer while waitFor blocks.
		new Thread(new OutputLogger(burner.getInputStream(),false)).start();
		new Thread(new OutputLogger(burner.getErrorStream(),true)).start();
		
		// If the wait is interrupted, rc stays -1 and the call fails with IOException like any
		// other non-zero exit.
		int rc=-1;
		try {
			rc=burner.waitFor();
		}
		catch (InterruptedException ex) {}
		
		if (rc!=0) {
			log.error("Burner returned non-zero error code: "+rc);
			throw new IOException("Burner returned non-zero error code: "+rc);
		}
	}
	
	private class OutputLogger implements Runnable
	{
		private BufferedReader reader;
		private boolean error;
		
		public OutputLogger(InputStream stream, boolean error)
		{
			this.error=error;
			
			reader=new BufferedReader(new InputStreamReader(stream));
		}
		
		public void run()
		{
			try {
				String line;
				while ((line=reader.readLine())!=null) {
					// Lines from standard error log at error level and lines from standard output
					// at debug level.
					if (error) log.error("STDERR>>> "+line);
					else log.debug("STDOUT>>> "+line);
				}
			}
			catch (IOException ex) {
				log.error("IOException in OutputLogger",ex);
			}
			finally {
				try {
					reader.close();
				}
				catch (IOException ex) {
					log.error("IOException in OutputLogger");
				}
			}
		}
	}
	
	/**
	 * The marker file goes into tempdir; for label "arch0012" it is named "arch0012.uid", holds
	 * that name as its text, and is burned with erase on under volume name "ARCH0012".
	 */
	public void label(String label, File tempdir) throws IOException
	{
		if (!tempdir.exists() || !tempdir.isDirectory()) throw new IOException("not a directory");
		
		String fname=label+".uid";
		
		File f=new File(tempdir,fname);
		FileWriter fw=new FileWriter(f);
		fw.write(fname);
		fw.close();
		
		writeFile(f,label.toUpperCase(),true);
	}
}
