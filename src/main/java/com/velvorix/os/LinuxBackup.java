/*
 * Backs up on Linux by asking a local service on TCP port 4424 to write the dump. It sends the
 * backup file's absolute path as one newline-terminated line, then logs each reply line until the
 * service closes the connection. The executable directory and password are not used, and IO
 * failures are logged rather than thrown.
 */
package com.velvorix.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class LinuxBackup extends BackupDB {
	private static Logger log = Logger.getLogger(LinuxBackup.class);
	
	public void backup(File backupfile, File exedir, String dbpassword) {
		try {
			// request the backup over a local socket
			InetAddress ia = InetAddress.getByName("127.0.0.1");
			Socket s = new Socket(ia, 4424);
			
			Writer w = new OutputStreamWriter(s.getOutputStream());
			w.write(backupfile.getAbsolutePath()+"\n");
			// Flush before reading, or the path could stay in the writer's buffer while this side
			// blocks waiting for a reply.
			w.flush();

			BufferedReader r = new BufferedReader(new 
		            InputStreamReader(s.getInputStream()));
			
			String reply;
			// readLine returns null only when the service closes its end, so backup blocks until
			// then.
			while ((reply = r.readLine()) != null) {
				log.debug("->"+reply);
				// prevent busy waiting
				try {Thread.sleep(50);} catch (InterruptedException e) {}
			}
			w.close();
			r.close();
			s.close();
		} catch (IOException e) {
			log.error("io exception calling backup db inet: "+e.getMessage());
		}
	}
}
