/*
 * Serves framed XML requests over TCP, one reader and one writer thread per link, and turns them
 * into calls on the call model. A session must be started before other requests. GetDeviceId makes
 * a device for a port station, and RegisterTerminal attaches that device to the model as the
 * station's phone. The phone's callbacks then go back as events to each monitor started on the
 * device. A timer thread checks every five seconds and closes sessions whose duration has passed,
 * and closing a session releases its registered phones.
 */
package com.velvorix.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the CTI server's device, media and call control (DMCC) service, on plain TCP.
 * <p>
 * Every message is an 8-byte header (bytes 0-1 version 0, bytes 2-3 the length of the whole
 * message, big-endian, bytes 4-7 the invoke id as 4 ASCII digits) and a flat XML document in
 * UTF-8. A request X is answered with its invoke id by an XResponse, or by a CSTAErrorCode
 * element holding the reason; events carry invoke id 9999 and the monitorCrossRefID of the
 * monitor they go to. An application session is opened with the configured user and password
 * and ends when it is stopped, when the link closes, or when its timer runs out unreset; the
 * soft phones it registered are then unregistered.
 */
public class DmccService {
	private final CallModel model;
	private final String user, password, switchName, stationCode;
	private final int packetMs;
	private final InetAddress address;
	private final ServerSocket server;
	private final List<Session> sessions = new ArrayList<Session>();
	private static int lastId = 0;

	public DmccService(CallModel model, InetSocketAddress at, String user, String password, String switchName,
			String stationCode, int packetMs) throws IOException {
		this.model = model;
		this.user = user;
		this.password = password;
		this.switchName = switchName;
		this.stationCode = stationCode;
		this.packetMs = packetMs;
		this.address = at.getAddress();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(at);
		Thread t = new Thread(this::accept, "DMCC service " + at);
		t.setDaemon(true);
		t.start();
		Thread timer = new Thread(this::expire, "DMCC session timer");
		timer.setDaemon(true);
		timer.start();
	}

	private static synchronized String nextId() {
		return Integer.toString(++lastId);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Session s = new Session(server.accept());
				synchronized (sessions) {
					sessions.add(s);
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** closes the sessions whose timer ran out */
	private void expire() {
		while (!server.isClosed()) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			for (Session s : sessions())
				if (s.id != null && System.currentTimeMillis() > s.expiresAt)
					s.close("session timer ran out");
		}
	}

	public List<Session> sessions() {
		synchronized (sessions) {
			return new ArrayList<Session>(sessions);
		}
	}

	/** closes every link (as when the service fails) but goes on listening */
	public void dropSessions() {
		for (Session s : sessions())
			s.close("dropped");
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		dropSessions();
	}

	/** One client link and its application session. */
	public class Session {
		private final Socket socket;
		private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
		final Map<String, Terminal> devices = new HashMap<String, Terminal>();
		final Map<String, Terminal> monitors = new HashMap<String, Terminal>();
		String id;
		long expiresAt;
		private volatile boolean closed;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			Thread r = new Thread(this::read, "DMCC session " + socket.getRemoteSocketAddress());
			r.setDaemon(true);
			r.start();
			Thread w = new Thread(this::write, "DMCC writer " + socket.getRemoteSocketAddress());
			w.setDaemon(true);
			w.start();
		}

		public String describe() {
			return "session " + id + " from " + socket.getRemoteSocketAddress() + ", " + devices.size() + " devices";
		}

		private void read() {
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] header = new byte[8];
				while (true) {
					in.readFully(header);
					byte[] body = new byte[(((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8];
					in.readFully(body);
					String invokeId = new String(header, 4, 4, StandardCharsets.US_ASCII);
					Element e = db.parse(new ByteArrayInputStream(body)).getDocumentElement();
					String reply;
					try {
						reply = handle(e);
					} catch (IllegalStateException x) {
						// The error carries free text here, where the real DMCC CSTAErrorCode
						// holds a typed error value.
						reply = "<CSTAErrorCode>" + esc(x.getMessage()) + "</CSTAErrorCode>";
					}
					send(invokeId, reply);
					if (closed)
						break;
				}
			} catch (Exception e) {
				// link closed
			}
			close("link closed");
		}

		private void write() {
			try {
				OutputStream os = socket.getOutputStream();
				while (true) {
					byte[] frame = out.take();
					if (frame.length == 0)
						break;
					os.write(frame);
					os.flush();
				}
			} catch (Exception e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void send(String invokeId, String xml) {
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
			byte[] frame = new byte[8 + body.length];
			frame[2] = (byte) (frame.length >> 8);
			frame[3] = (byte) frame.length;
			System.arraycopy(invokeId.getBytes(StandardCharsets.US_ASCII), 0, frame, 4, 4);
			System.arraycopy(body, 0, frame, 8, body.length);
			out.add(frame);
		}

		/** the session ends: its soft phones are unregistered and the link closed once written */
		void close(String why) {
			synchronized (this) {
				if (closed)
					return;
				closed = true;
			}
			System.out.println("DMCC " + describe() + " closed: " + why);
			for (Terminal t : new ArrayList<Terminal>(devices.values()))
				t.release();
			synchronized (sessions) {
				sessions.remove(this);
			}
			out.add(new byte[0]);
		}

		private String handle(Element e) {
			String op = e.getTagName();
			if (op.equals("StartApplicationSession")) {
				// A null configured user or password accepts any value, unlike the real DMCC
				// service, which checks the login.
				if ((user != null && !user.equals(text(e, "userName"))) || (password != null && !password.equals(text(e, "password"))))
					throw new IllegalStateException("invalid user name or password");
				id = nextId();
				expiresAt = System.currentTimeMillis() + 1000L * Long.parseLong(text(e, "sessionDuration"));
				System.out.println("DMCC " + describe() + " started by " + text(e, "userName"));
				return response(op, "sessionID", id, "actualSessionDuration", text(e, "sessionDuration"));
			}
			if (id == null)
				throw new IllegalStateException("no application session");
			if (op.equals("ResetApplicationSessionTimer")) {
				expiresAt = System.currentTimeMillis() + 1000L * Long.parseLong(text(e, "sessionDuration"));
				return response(op);
			}
			if (op.equals("StopApplicationSession")) {
				close("stopped");
				return response(op);
			}
			if (op.equals("GetDeviceId")) {
				if (switchName != null && !switchName.equals(text(e, "switchName")))
					throw new IllegalStateException("unknown switch: " + text(e, "switchName"));
				CallModel.Station s = model.station(text(e, "extension"));
				if (s == null || s.kind != CallModel.PORT)
					throw new IllegalStateException("not an IP station: " + text(e, "extension"));
				Terminal t = new Terminal(this, s.number + ":" + text(e, "switchName") + ":" + nextId(), s);
				devices.put(t.device, t);
				return response(op, "device", t.device);
			}
			if (op.equals("MonitorStop")) {
				Terminal t = monitors.remove(text(e, "monitorCrossRefID"));
				if (t == null)
					throw new IllegalStateException("no such monitor");
				t.monitors.remove(text(e, "monitorCrossRefID"));
				return response(op);
			}
			Terminal t = devices.get(text(e, "device"));
			if (t == null)
				throw new IllegalStateException("unknown device: " + text(e, "device"));
			switch (op) {
			case "ReleaseDeviceId":
				t.release();
				devices.remove(t.device);
				return response(op);
			case "MonitorStart":
				String xref = nextId();
				t.monitors.add(xref);
				monitors.put(xref, t);
				return response(op, "monitorCrossRefID", xref);
			case "RegisterTerminal":
				return t.register(text(e, "password"), text(e, "mediaMode"), text(e, "rtpPort"), text(e, "codec"));
			case "UnregisterTerminal":
				t.release();
				return response(op);
			case "GetButtonInformation":
				// Every station gets the same three buttons here, where the real service reports
				// the station's own button assignments.
				return response(op, "device", t.device).replace("</device>", "</device>" + button(CallModel.BTN_LINE, CallModel.FEATURE_LINE)
						+ button(CallModel.BTN_SO, CallModel.FEATURE_SO) + button(CallModel.BTN_CONFDISP, CallModel.FEATURE_CONFDISP));
			}
			if (!t.registered())
				throw new IllegalStateException("terminal not registered: " + t.device);
			switch (op) {
			case "ButtonPress":
				model.press(t.station, Integer.parseInt(text(e, "button")));
				return response(op);
			case "SetHookswitchStatus":
				model.hook(t.station, "true".equals(text(e, "offhook")));
				return response(op);
			case "GetCallInformation":
				String[] info = model.callInformation(t.station);
				if (info == null)
					throw new IllegalStateException("no call at " + t.station.number);
				return response(op, info);
			}
			// Only the requests above are served. The real service offers many more, such as
			// GetDisplay, which get this error here.
			throw new IllegalStateException("not supported: " + op);
		}

		void event(Terminal t, String type, String... fields) {
			for (String xref : new ArrayList<String>(t.monitors)) {
				String[] all = new String[fields.length + 4];
				all[0] = "monitorCrossRefID";
				all[1] = xref;
				all[2] = "device";
				all[3] = t.device;
				System.arraycopy(fields, 0, all, 4, fields.length);
				send("9999", message(type, all));
			}
		}
	}

	/** A device of a session; once registered, the soft phone on its port. */
	class Terminal implements CallModel.Phone {
		final Session session;
		final String device;
		final CallModel.Station station;
		final List<String> monitors = new ArrayList<String>();
		String codec;
		int rtpPort;
		private RtpEndpoint media;
		private String captureFile;

		Terminal(Session session, String device, CallModel.Station station) {
			this.session = session;
			this.device = device;
			this.station = station;
		}

		boolean registered() {
			return station.phone == this;
		}

		String register(String code, String mode, String port, String codec) {
			String op = "RegisterTerminal";
			if (stationCode != null && !stationCode.equals(code))
				return response(op, "device", device, "code", "2", "reason", "wrong station security code");
			// Only client media mode is taken. The real service also offers server-side and
			// no-media registration.
			if (!"CLIENT".equals(mode))
				return response(op, "device", device, "code", "3", "reason", "media mode not supported: " + mode);
			// Of the codecs DMCC offers, G.711 A-law and plain G.729 are refused here.
			if (!"g711U".equals(codec) && !"g729A".equals(codec))
				return response(op, "device", device, "code", "4", "reason", "codec not supported: " + codec);
			this.codec = codec;
			// Only the RTP port is kept. The address the phone gives is ignored, and media always
			// goes to 127.0.0.1.
			this.rtpPort = Integer.parseInt(port);
			model.register(station, this);
			System.out.println("DMCC " + station.number + " registered, " + codec + ", RTP 127.0.0.1:" + port);
			return response(op, "device", device, "code", "1", "reason", "registered");
		}

		void release() {
			if (registered()) {
				model.register(station, null);
				System.out.println("DMCC " + station.number + " unregistered");
			}
		}

		private void event(String type, String... fields) {
			session.event(this, type, fields);
		}

		public void ring() {
			event("RingerStatusEvent", "ringPattern", "11");
		}

		public void hook(boolean offhook) {
			event("HookswitchEvent", "offhook", "" + offhook);
		}

		public synchronized void media(boolean on) {
			if (media != null)
				media.close();
			media = null;
			if (on) {
				try {
					media = new RtpEndpoint(model, station, address, rtpPort, codec, packetMs, captureFile);
				} catch (IOException e) {
					System.out.println("DMCC " + station.number + ": no media: " + e);
					return;
				}
				event("MediaStartEvent", "rtpAddress", address.getHostAddress(), "rtpPort", "" + media.localPort(),
						"packetSize", "" + packetMs, "codec", codec);
			} else
				event("MediaStopEvent");
		}

		public void display(String text) {
			event("DisplayUpdatedEvent", "contentsOfDisplay", text);
		}

		public void lamp(int button, int color, int mode) {
			event("LampModeEvent", "lamp", "" + button, "lampColor", "" + color, "lampMode", "" + mode);
		}

		public void digits(String digit) {
			event("EsigEvent", "digitsDetected", digit);
		}

		public boolean source(long t, int[] out) {
			RtpEndpoint m = media;
			return m != null && m.source(t, out);
		}

		public void unregistered(int code, String reason) {
			event("TerminalUnregisteredEvent", "code", "" + code, "reason", reason);
		}

		/** writes what the soft phone sends, from its next media on, to the file (null: stop) */
		synchronized void capture(String file) throws IOException {
			captureFile = file;
			if (media != null)
				media.capture(file);
		}
	}

	private static String button(int id, int feature) {
		return "<buttonItem><button>" + id + "</button><feature>" + feature + "</feature></buttonItem>";
	}

	static String text(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static String response(String op, String... fields) {
		return message(op + "Response", fields);
	}

	/** a flat XML message: the root and pairs of child name and value; null values are left out */
	static String message(String root, String... fields) {
		StringBuilder sb = new StringBuilder("<").append(root).append('>');
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] != null)
				sb.append('<').append(fields[i]).append('>').append(esc(fields[i + 1])).append("</").append(fields[i]).append('>');
		return sb.append("</").append(root).append('>').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
