// Stand-in for a mail server on this machine: takes mail in by SMTP on 127.0.0.1 (port 25, the
// port the Mailer's mail client uses) and keeps each message, as received, in a file
// <folder>/<n>.eml, with no delivery onward.
// Run alone: java -cp target/classes com.velvorix.standin.MailSink <folder> [port]
package com.velvorix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MailSink implements Runnable {
	private final ServerSocket server;
	private final File folder;
	private int count = 0;

	public MailSink(File folder, int port) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new MailSink(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 25).run();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 localhost mail stand-in\r\n");
				out.flush();
				for (String line; (line = in.readLine()) != null;) {
					String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
					// DATA is taken even with no MAIL or RCPT before it, where SMTP answers 503 to
					// a command out of sequence.
					if (cmd.equals("DATA")) {
						out.print("354 end with .\r\n");
						out.flush();
						StringBuilder msg = new StringBuilder();
						while ((line = in.readLine()) != null && !line.equals("."))
							msg.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
						while (new File(folder, ++count + ".eml").exists())
							;
						try (FileOutputStream f = new FileOutputStream(new File(folder, count + ".eml"))) {
							f.write(msg.toString().getBytes("ISO-8859-1"));
						}
						out.print("250 kept as " + count + ".eml\r\n");
					} else if (cmd.equals("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						break;
					} else if (cmd.equals("HELO") || cmd.equals("EHLO") || cmd.equals("MAIL") || cmd.equals("RCPT")
							|| cmd.equals("RSET") || cmd.equals("NOOP")) {
						out.print("250 ok\r\n");
					} else {
						out.print("502 not implemented\r\n");
					}
					out.flush();
				}
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("mail connection failed: " + e);
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
