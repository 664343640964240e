package com.velvorix.os;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class BackupDB {
	private static Logger log = Logger.getLogger(BackupDB.class);
	
	/**
	 * Picks the implementation from the os.name system property by prefix; any other platform, for
	 * example macOS, gets an IllegalArgumentException, not a null.
	 */
	public static BackupDB getInstance() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
 			return new WinBackup();
 		} else if (os.startsWith("Linux")) {
 			return new LinuxBackup();
 		} else
 			throw new IllegalArgumentException("no implementation for "+os);
	}
	
	/** controls db backup
	 * @param backupfile file to write backup to
	 * @param exedir where to find exes (if needed)
	 * @param dbpassword password (can be null for default)
	 */
	public abstract void backup(File backupfile, File exedir, String dbpassword);
}
