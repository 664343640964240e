package com.velvorix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the CTI server's telephony service (the link a JTAPI provider keeps to the switch),
 * on plain TCP, fed by the call model; its client is the provider of the stand-in JTAPI peer
 * (com.avaya.jtapi.tsapi.TsapiPeer, com.velvorix.standin.cti).
 * <p>
 * One message a line, UTF-8, fields separated by tabs. A request is "ID COMMAND ARGS..." and is
 * answered by "ID ok VALUES..." or "ID error CODE TEXT". Commands: services; open SERVICE LOGIN
 * PASSWORD (the session; the others need it); time (the switch's clock, ms); address NAME (its
 * kind: station, port, outside, vdn, skill, agent or none, and its directory name); agents SKILL
 * (AGENT:STATION of each agent logged on); addparty CALLID NUMBER (single-step conference of a
 * soft phone; error codes state, party, busy). An open session gets the calls in progress and
 * then every change as events "- call ID UCID WHAT NUMBER KIND ORIGINATOR CALLED REDIRECTED VDN
 * SKILL UUI" (WHAT alerting, connected, dropped or ended) and "- agent on|off SKILL AGENT STATION".
 */
public class CtiService implements CallModel.Listener {
	private final CallModel model;
	private final String service, user, password;
	private final ServerSocket server;
	private final List<Session> sessions = new ArrayList<Session>();

	public CtiService(CallModel model, InetSocketAddress at, String service, String user, String password) throws IOException {
		this.model = model;
		this.service = service;
		this.user = user;
		this.password = password;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(at);
		model.addListener(this);
		Thread t = new Thread(this::accept, "CTI service " + at);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				new Session(server.accept());
			} catch (IOException e) {
				// closed
			}
		}
	}

	private List<Session> sessions() {
		synchronized (sessions) {
			return new ArrayList<Session>(sessions);
		}
	}

	/** closes every link (as when the CTI server fails) but goes on listening */
	public void dropSessions() {
		for (Session s : sessions())
			s.close();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		dropSessions();
	}

	/** told under the model's lock: the change goes to every open session */
	public void changed(CallModel.Call c, CallModel.Party p, String what) {
		String line = event(c, p, what);
		for (Session s : sessions())
			s.send(line);
	}

	public void agent(CallModel.Station skill, CallModel.Agent a, boolean on) {
		for (Session s : sessions())
			s.send(line("-", "agent", on ? "on" : "off", skill.number, a.id.number, a.station.number));
	}

	private static String event(CallModel.Call c, CallModel.Party p, String what) {
		return line("-", "call", "" + c.id, c.ucidString(), what, p == null ? "" : p.station.number, p == null ? "" : kind(p.station),
				c.originator, c.called, c.vdn, c.vdn, c.skill, c.uui);
	}

	private static String kind(CallModel.Station s) {
		return new String[] { "none", "station", "port", "outside", "vdn", "skill", "agent" }[s.kind];
	}

	/** fields joined by tabs; null is empty, and tabs and line ends in a field become spaces */
	static String line(String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields)
			sb.append(sb.length() > 0 ? "\t" : "").append(f == null ? "" : f.replaceAll("[\t\r\n]", " "));
		return sb.toString();
	}

	/** One client link; open once its session is. */
	private class Session {
		private final Socket socket;
		private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
		private boolean closed;

		Session(Socket socket) {
			this.socket = socket;
			Thread r = new Thread(this::read, "CTI session " + socket.getRemoteSocketAddress());
			r.setDaemon(true);
			r.start();
			Thread w = new Thread(this::write, "CTI writer " + socket.getRemoteSocketAddress());
			w.setDaemon(true);
			w.start();
		}

		void send(String line) {
			out.add(line);
		}

		private void read() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String l; (l = in.readLine()) != null;) {
					String[] f = l.split("\t", -1);
					try {
						synchronized (model) {
							String[] values = handle(f);
							String[] reply = new String[values.length + 2];
							reply[0] = f[0];
							reply[1] = "ok";
							System.arraycopy(values, 0, reply, 2, values.length);
							send(line(reply));
							if (f.length > 1 && f[1].equals("open"))
								for (CallModel.Call c : model.calls())
									for (CallModel.Party p : c.parties)
										send(event(c, p, p.state == CallModel.CONNECTED ? "connected" : "alerting"));
						}
					} catch (IllegalStateException e) {
						String[] m = e.getMessage().split(": ", 2);
						send(line(f[0], "error", m.length > 1 ? m[0] : "invalid", m[m.length - 1]));
					} catch (RuntimeException e) {
						send(line(f[0], "error", "invalid", e.toString()));
					}
				}
			} catch (IOException e) {
				// link closed
			}
			close();
		}

		private void write() {
			try {
				OutputStream os = socket.getOutputStream();
				while (true) {
					String l = out.take();
					if (l.isEmpty())
						break;
					os.write((l + "\n").getBytes(StandardCharsets.UTF_8));
					os.flush();
				}
			} catch (Exception e) {
			}
			close();
		}

		void close() {
			synchronized (this) {
				if (closed)
					return;
				closed = true;
			}
			synchronized (sessions) {
				if (sessions.remove(this))
					System.out.println("CTI session from " + socket.getRemoteSocketAddress() + " closed");
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
			out.add("");
		}

		/**
		 * runs one request, under the model's lock so that the calls in progress sent after an open
		 * come before any later change; the values of the reply, or an IllegalStateException "CODE: text"
		 */
		private String[] handle(String[] f) {
			String op = f.length > 1 ? f[1] : "";
			if (op.equals("services"))
				return new String[] { service };
			if (op.equals("open")) {
				if (!service.equals(f[2]))
					throw new IllegalStateException("service: no such service: " + f[2]);
				if ((user != null && !user.equals(f[3])) || (password != null && !password.equals(f[4])))
					throw new IllegalStateException("login: invalid login or password");
				synchronized (sessions) {
					if (!sessions.contains(this))
						sessions.add(this);
				}
				System.out.println("CTI session from " + socket.getRemoteSocketAddress() + " opened by " + f[3]);
				return new String[0];
			}
			synchronized (sessions) {
				if (!sessions.contains(this))
					throw new IllegalStateException("session: no open session");
			}
			switch (op) {
			case "time":
				return new String[] { "" + System.currentTimeMillis() };
			case "address":
				CallModel.Station s = model.station(f[2]);
				return new String[] { s == null ? "none" : kind(s), s == null ? "" : s.name };
			case "agents":
				CallModel.Station skill = model.station(f[2]);
				if (skill == null || skill.kind != CallModel.SKILL)
					throw new IllegalStateException("party: not a skill group: " + f[2]);
				List<String> l = new ArrayList<String>();
				for (CallModel.Agent g : model.agents(skill))
					l.add(g.id.number + ":" + g.station.number);
				return l.toArray(new String[l.size()]);
			case "addparty":
				CallModel.Call c = model.call(Integer.parseInt(f[2]));
				if (c == null)
					throw new IllegalStateException("state: no active call: " + f[2]);
				CallModel.Station port = model.station(f[3]);
				if (port == null || port.kind != CallModel.PORT || port.phone == null)
					throw new IllegalStateException("party: not a registered soft phone: " + f[3]);
				try {
					model.singleStep(c, port);
				} catch (IllegalStateException e) {
					throw new IllegalStateException("busy: " + e.getMessage());
				}
				return new String[0];
			}
			throw new IllegalStateException("invalid: unknown command: " + op);
		}
	}
}
