package com.velvorix.dmcc;

import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.EsigEvent;
import com.velvorix.dmcc.messages.HookswitchEvent;
import com.velvorix.dmcc.messages.IncomingMessage;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;
import com.velvorix.dmcc.messages.RingerStatusEvent;
import com.velvorix.dmcc.messages.TerminalUnregisteredEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * One application session with a device, media and call control server.
 * <p>
 * Every message on the link is an 8-byte header followed by an XML document in UTF-8. The
 * header holds a 2-byte version (0), the 2-byte length of the whole message (header included),
 * both big-endian, and the invoke id as 4 ASCII digits. A request X is answered with the same
 * invoke id by an X + "Response" element; any other element is an error. Events carry the
 * invoke id 9999 and the monitorCrossRefID of the monitor they belong to.
 */
public class DMCCSession {
	private static final Logger log = Logger.getLogger(DMCCSession.class);

	/** invoke id of unsolicited events */
	private static final int EVENT_INVOKE_ID = 9999;
	/**
	 * Used both as the connect timeout and as the wait for each response: 30 s.
	 */
	private static final int TIMEOUT_MS = 30000;
	/** session duration asked for, in seconds; the keep-alive resets it three times as often */
	private static final int SESSION_DURATION = 180;

	private final DMCCServices services = new DMCCServices(this);
	/**
	 * Guarded by synchronizing on the map itself; maps invoke id to the waiting request.
	 */
	private final Map<Integer, Pending> pending = new HashMap<Integer, Pending>();
	/**
	 * Written by the reader thread in respond and by removeDeviceListener, read by dispatch.
	 */
	private final Map<String, DeviceListener> monitors = Collections.synchronizedMap(new HashMap<String, DeviceListener>());
	/**
	 * Serialises whole frames so two requests never interleave on the stream.
	 */
	private final Object writeLock = new Object();
	private DMCCSessionListener listener;
	private boolean tracing;
	private Socket socket;
	private volatile OutputStream out;
	private volatile String sessionId;
	private int lastInvokeId = 0;
	private Thread keepAlive;
	private volatile boolean connected = false;
	/**
	 * Never cleared once set, so a session object is not brought up again.
	 */
	private volatile boolean down = false;

	/** a request waiting for its response */
	private static class Pending {
		final CountDownLatch done = new CountDownLatch(1);
		/** for MonitorStart: the listener to route the new monitor's events to */
		final DeviceListener monitorFor;
		/**
		 * Set by the reader before the latch counts down, which makes it visible to the waiting
		 * thread; stays null when down() released the latch.
		 */
		Element response;

		Pending(DeviceListener monitorFor) {
			this.monitorFor = monitorFor;
		}
	}

	/**
	 * connect to host:port, open the application session and start the reader and keep-alive.
	 * Success ends in l.onSessionUp(), any failure in l.onSessionDown(reason).
	 */
	public void connect(String host, String user, String password, boolean secure, int port, File trustStore,
			DMCCSessionListener l, boolean tracing, boolean trustAll) {
		this.listener = l;
		this.tracing = tracing;
		try {
			Socket s = secure ? tlsContext(trustStore, trustAll).getSocketFactory().createSocket() : new Socket();
			// Stored before connecting so down() can close it while a connect or handshake is
			// still running.
			synchronized (this) {
				socket = s;
			}
			s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			if (secure) {
				if (!trustAll) {
					SSLParameters params = ((SSLSocket) s).getSSLParameters();
					// Checks the server's host name against its certificate, as HTTPS does; not
					// done with trustAll.
					params.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) s).setSSLParameters(params);
				}
				((SSLSocket) s).startHandshake();
			}
			out = s.getOutputStream();
			final InputStream in = s.getInputStream();
			// The reader must run before the first request, because request waits for the reader
			// to deliver its response.
			Thread reader = new Thread(() -> read(in), "DMCC reader " + host);
			reader.setDaemon(true);
			reader.start();

			sessionId = IncomingMessage.text(request("StartApplicationSession", null, "applicationID", "cscm",
					"userName", user, "password", password, "sessionDuration", "" + SESSION_DURATION), "sessionID");
			// If the reader already failed, down() has told the listener, so neither the
			// keep-alive nor onSessionUp follows.
			synchronized (this) {
				if (down)
					return;
				connected = true;
			}
			keepAlive = new Thread(this::keepAlive, "DMCC keep-alive " + host);
			keepAlive.setDaemon(true);
			keepAlive.start();
		} catch (Exception e) {
			// Other exceptions use toString so the reason includes the exception class.
			down(e instanceof DMCCException ? e.getMessage() : e.toString());
			return;
		}
		l.onSessionUp();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * stop the application session and close the link; ends in onSessionDown("shutdown").
	 */
	public void shutdown() {
		try {
			// If connect never got a session, sessionId is null and the field is left out.
			request("StopApplicationSession", null, "sessionID", sessionId);
		} catch (DMCCException e) {
			log.debug("stopping the session: " + e.getMessage());
		}
		down("shutdown");
	}

	public DMCCServices getServices() {
		return services;
	}

	/**
	 * start a monitor on the device and send its events to l.
	 * 
	 * @return the monitor cross reference id
	 */
	public String addDeviceListener(String deviceId, DeviceListener l) throws DMCCException {
		return IncomingMessage.text(request("MonitorStart", l, "device", deviceId), "monitorCrossRefID");
	}

	/**
	 * stop the monitor that addDeviceListener started.
	 */
	public void removeDeviceListener(String xref, DeviceListener l) throws DMCCException {
		// Removed before MonitorStop, so no more events reach l even if the stop fails; a
		// different listener on the same id is kept.
		monitors.remove(xref, l);
		request("MonitorStop", null, "monitorCrossRefID", xref);
	}

	/**
	 * send a request and wait for its response.
	 * 
	 * @param root the request's element name
	 * @param monitorFor the listener of a MonitorStart, else null
	 * @param fields pairs of child element name and value; null values are left out
	 * @return the response element
	 */
	Element request(String root, DeviceListener monitorFor, String... fields) throws DMCCException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append('>');
		for (int i = 0; i < fields.length; i += 2) {
			// fields must hold name/value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			if (fields[i + 1] != null)
				xml.append('<').append(fields[i]).append('>')
					.append(fields[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(fields[i]).append('>');
		}
		xml.append("</").append(root).append('>');

		Pending p = new Pending(monitorFor);
		int invokeId;
		synchronized (pending) {
			// Cycles 1..9998 so a request never takes the event id 9999: after 9998 comes 9998 %
			// 9998 + 1 = 1.
			lastInvokeId = lastInvokeId % (EVENT_INVOKE_ID - 1) + 1;
			invokeId = lastInvokeId;
			pending.put(invokeId, p);
		}
		try {
			byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
			byte[] frame = new byte[8 + body.length];
			// The length counts the 8 header bytes, and bytes 0-1 stay 0 for version 0. Example: a
			// 100-byte body gives 108 = 0x006C.
			frame[2] = (byte) (frame.length >> 8);
			frame[3] = (byte) frame.length;
			// The id is padded to four digits, e.g. 42 is sent as "0042".
			System.arraycopy(String.format("%04d", invokeId).getBytes(StandardCharsets.US_ASCII), 0, frame, 4, 4);
			System.arraycopy(body, 0, frame, 8, body.length);
			if (tracing)
				log.info("sent " + invokeId + ": " + xml);
			synchronized (writeLock) {
				// Fails at once instead of waiting the full timeout when the link is gone.
				if (down || out == null)
					throw new DMCCException("not connected");
				out.write(frame);
				out.flush();
			}
			// down() also counts the latch down, so a closed session wakes this early with
			// response still null.
			if (!p.done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
				throw new DMCCException("no response to " + root);
		} catch (IOException | InterruptedException e) {
			throw new DMCCException(root + " failed: " + e);
		} finally {
			synchronized (pending) {
				// Also needed for timeouts and write failures, where respond never removed the
				// entry.
				pending.remove(invokeId);
			}
		}
		if (p.response == null)
			throw new DMCCException("session closed during " + root);
		// Any other element, such as an error response, throws with its tag and text.
		if (!p.response.getTagName().equals(root + "Response"))
			throw new DMCCException(p.response.getTagName() + ": " + p.response.getTextContent().trim());
		return p.response;
	}

	/**
	 * the reader thread: hands responses to their requests and events to their monitors' listeners
	 * until the link fails.
	 */
	private void read(InputStream in) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			DataInputStream din = new DataInputStream(new BufferedInputStream(in));
			byte[] header = new byte[8];
			while (true) {
				din.readFully(header);
				// The length field includes the header; a value under 8 gives a negative size,
				// which throws and ends the session.
				byte[] body = new byte[(((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8];
				din.readFully(body);
				// An invoke id that is not four digits throws and takes the session down.
				int invokeId = Integer.parseInt(new String(header, 4, 4, StandardCharsets.US_ASCII));
				if (tracing)
					log.info("received " + invokeId + ": " + new String(body, StandardCharsets.UTF_8));
				Element e = db.parse(new ByteArrayInputStream(body)).getDocumentElement();
				if (invokeId == EVENT_INVOKE_ID)
					dispatch(e);
				else
					respond(invokeId, e);
			}
		} catch (Exception e) {
			// Any read or parse failure ends the session; EOF means the server closed the link.
			down(e instanceof EOFException ? "connection closed by the server" : e.toString());
		}
	}

	private void respond(int invokeId, Element e) {
		Pending p;
		synchronized (pending) {
			p = pending.remove(invokeId);
		}
		if (p == null) {
			log.warn("response to no request: " + invokeId + " " + e.getTagName());
			return;
		}
		// Routed here, before the caller wakes, so no event of the new monitor is missed.
		if (p.monitorFor != null && e.getTagName().equals("MonitorStartResponse"))
			monitors.put(IncomingMessage.text(e, "monitorCrossRefID"), p.monitorFor);
		p.response = e;
		p.done.countDown();
	}

	private void dispatch(Element e) {
		// Events with a missing or unknown monitorCrossRefID are dropped.
		DeviceListener l = monitors.get(IncomingMessage.text(e, "monitorCrossRefID"));
		if (l == null) {
			log.debug("event for no monitor: " + e.getTagName());
			return;
		}
		try {
			switch (e.getTagName()) {
			case "MediaStartEvent":
				l.mediaStarted(new MediaStartEvent(e));
				break;
			case "MediaStopEvent":
				l.mediaStopped(new MediaStopEvent(e));
				break;
			case "DisplayUpdatedEvent":
				l.displayUpdated(new DisplayUpdatedEvent(e));
				break;
			case "HookswitchEvent":
				l.hookswitchChanged(new HookswitchEvent(e));
				break;
			case "LampModeEvent":
				l.lampUpdated(new LampModeEvent(e));
				break;
			case "RingerStatusEvent":
				l.ringerStatusUpdated(new RingerStatusEvent(e));
				break;
			case "TerminalUnregisteredEvent":
				l.terminalUnregistered(new TerminalUnregisteredEvent(e));
				break;
			case "EsigEvent":
				l.esigReceived(new EsigEvent(e));
				break;
			default:
				l.eventReceived(new IncomingMessage(e));
			}
		} catch (RuntimeException x) {
			// One bad event or listener must not end the session of every device.
			log.warn("handling " + e.getTagName(), x);
		}
	}

	/**
	 * the keep-alive thread: resets the session timer; a failed reset takes the session down.
	 */
	private void keepAlive() {
		// An interrupt comes from down(), so the loop then ends quietly; a failed reset calls
		// down() itself.
		try {
			while (true) {
				// 180 * 1000 / 3 = 60000 ms: one reset a minute against a 3-minute session.
				Thread.sleep(SESSION_DURATION * 1000 / 3);
				request("ResetApplicationSessionTimer", null, "sessionID", sessionId, "sessionDuration", "" + SESSION_DURATION);
			}
		} catch (InterruptedException e) {
		} catch (DMCCException e) {
			down("keep-alive failed: " + e.getMessage());
		}
	}

	/**
	 * close the link, fail the waiting requests and tell the listener; only the first call acts.
	 */
	private void down(String reason) {
		synchronized (this) {
			if (down)
				return;
			down = true;
			connected = false;
		}
		// Ends the keep-alive's sleep; when down() runs on the keep-alive thread this only sets
		// its interrupt flag.
		if (keepAlive != null)
			keepAlive.interrupt();
		try {
			// Closing the socket makes the reader's blocking read fail; its own down() call then
			// returns early.
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		synchronized (pending) {
			// Wakes every waiting request; with response still null they throw "session closed".
			for (Pending p : pending.values())
				p.done.countDown();
			pending.clear();
		}
		// Called outside the locks, and only by the first call of down().
		listener.onSessionDown(reason);
	}

	private static SSLContext tlsContext(File trustStore, boolean trustAll) throws IOException, GeneralSecurityException {
		TrustManager[] tms;
		if (trustAll) {
			tms = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(trustStore)) {
				ks.load(in, null);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			tms = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate.
		ctx.init(null, tms, null);
		return ctx;
	}
}
