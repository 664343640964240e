/*
 * Backs up and restores the PostgreSQL database eware on Windows by running the client tools
 * pg_dump, psql, createdb and pg_restore from a given directory, as user postgres on port 6432.
 * Every command goes through exec, which hands the tool the current environment plus PGPASSWORD so
 * it does not prompt. exec drains stderr on a helper thread, waits for the exit code and logs any
 * stderr text. Restore runs three commands in order: rename eware to eware_old, create an empty
 * eware, then load the dump into it. main is a command-line entry that chooses backup or restore.
 */
package com.velvorix.os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class WinBackup extends BackupDB {
	private static Logger log = Logger.getLogger(WinBackup.class);
	
	public void backup(File backupfile, File exedir, String dbpassword) {
		File exe = new File(exedir, "pg_dump.exe");
		// Custom format (--format=c) is the archive form that pg_restore reads, so files written
		// here can be fed to restore.
		String [] cmd = {exe.getAbsolutePath(), "--format=c", "--compress=5",
            "--username=postgres", "--port=6432", "--file="+backupfile.getAbsolutePath(),
            "eware"};
		exec(exedir, cmd, dbpassword);
	}

	public void restore(File backupfile, File exedir, String dbpassword) {
		File exe = new File(exedir, "psql.exe");
		String [] cmd = {exe.getAbsolutePath(),
            "--username=postgres", "--port=6432",
            "-c ALTER DATABASE eware RENAME TO eware_old"};
		// Renaming first frees the name eware for createdb and keeps the previous data as
		// eware_old.
		exec(exedir, cmd, dbpassword);

		exe = new File(exedir, "createdb.exe");
		cmd = new String []{exe.getAbsolutePath(), "--username=postgres", "--port=6432","eware"};
		exec(exedir, cmd, dbpassword);
		
		exe = new File(exedir, "pg_restore.exe");
		cmd = new String[]{exe.getAbsolutePath(), "--username=postgres", "--port=6432","--dbname=eware",
        		"--use-set-session-authorization",backupfile.getAbsolutePath()};
		exec(exedir, cmd, dbpassword);
	}
	
	public void exec(File exedir, String [] cmd, String dbpassword) {
		try {
			ArrayList<String> envvars = new ArrayList<String>();
			Map<String, String> envs = System.getenv();
			// The whole environment is copied because an envp array given to Runtime.exec replaces
			// the child's environment instead of extending it.
			for (String envname : envs.keySet())
				envvars.add(envname+"="+envs.get(envname));
			if (dbpassword==null)
				dbpassword = "DB_PASSWORD_PLACEHOLDER";  // default password
			envvars.add("PGPASSWORD="+dbpassword);
			
			Process p = Runtime.getRuntime().exec(cmd,
					envvars.toArray(new String[envvars.size()]));

			InputStream stderr = p.getErrorStream();

			// want to kick off the thread at the start
			// in case the programme dumps a lot of output
			StderrHandler seh = new StderrHandler(stderr);
			seh.start();

			int rc;
			try {
				// The exit code is only logged and is not returned, so callers of backup and
				// restore cannot see a failed tool.
				rc = p.waitFor();
				
				log.debug("Return code="+rc);
				// in case the process results in output
				// after rc returned
				// give seh more time to raise an alarm
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// ignore
			}
			// Any stderr text at all, warnings included, is logged as an error, as is a handler
			// still reading after the extra second.
			if (seh.isAlive() || seh.getMessage() != null)
				log.error("error seh "+seh.getMessage());

		} catch (IOException e) {
			log.error("IOException: " + e.getMessage());
		}
	}

	private class StderrHandler extends Thread {
		private InputStream in;
		private String message = null;

		public StderrHandler(InputStream in) {
			this.in = in;
		}

		public String getMessage() {
			return message;
		}

		public void run() {
			StringBuffer sb = new StringBuffer();
			try {
				// wait a second
				Thread.sleep(1000);
				int length;
				byte[] buffer = new byte[2048];
				// Each chunk is trimmed before appending, so whitespace and newlines at chunk
				// boundaries are dropped from the message.
				while ((length = this.in.read(buffer)) > 0)
					sb.append(new String(buffer, 0, length).trim());
			} catch (Exception e) {
				sb.append("\nException: " + e.getMessage() + "\n");
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					sb.append("\nException: " + e.getMessage() + "\n");
				}
				if (sb.length() > 0)
					message = sb.toString();
			}
		}
	}

	public static void main(String [] args) {
		BasicConfigurator.configure();
		
		if (args.length < 2) {
			log.fatal("Usage: WinBackup [backupfile] [directory to find pg_dump] [restore]");
			return;			
		}
		
		WinBackup wb = new WinBackup();
		File backupfile = new File(args[0]);
		File exedir = new File(args[1]);
		if (!exedir.isDirectory()) {
			log.fatal("not a directory");
		} else {
			// Restore is chosen only when a third argument equals "restore" in any case, as in
			// "WinBackup dump.bak C:\pgbin restore"; otherwise a backup runs.
			if (args.length > 2 && args[2] !=null && args[2].equalsIgnoreCase("restore")) {
				if (!backupfile.exists()) {
					log.fatal("backupfile does not exist");
					return;
				}
				wb.restore(backupfile, exedir,null);
			} else {
				// Backup refuses to overwrite an existing file, while restore requires the file to
				// exist.
				if (backupfile.exists()) {
					log.fatal("backupfile already exists");
					return;
				}
				wb.backup(backupfile, exedir,null);
			}
		}
	}
}
