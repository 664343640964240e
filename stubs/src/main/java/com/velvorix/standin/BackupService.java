// Stand-in for the machine's local database backup service, which is not in the repository and
// which LinuxBackup asks for a dump: it takes a connection on 127.0.0.1:4424, reads the path of
// the backup file (one line), writes a pg_dump of the eware database there (custom format, as
// WinBackup makes it), sends back what pg_dump printed and closes the connection.
// Run alone: java -cp target/classes com.velvorix.standin.BackupService [port]
package com.velvorix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class BackupService implements Runnable {
	private final ServerSocket server;

	public BackupService(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new BackupService(args.length > 0 ? Integer.parseInt(args[0]) : 4424).run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				String path = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				if (path == null)
					continue;
				ProcessBuilder pb = new ProcessBuilder("pg_dump", "--format=c", "--host=127.0.0.1",
						"--username=eware", "--file=" + path, "eware").redirectErrorStream(true);
				// the role's password as bin/postgres-setup makes it, unless PGPASSWORD is set
				if (System.getenv("PGPASSWORD") == null)
					pb.environment().put("PGPASSWORD", "DB_PASSWORD_PLACEHOLDER");
				Process p = pb.start();
				OutputStream out = s.getOutputStream();
				InputStream in = p.getInputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				out.write(("pg_dump exit code " + p.waitFor() + "\n").getBytes());
			} catch (Exception e) {
				if (!server.isClosed())
					System.err.println("backup request failed: " + e);
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
