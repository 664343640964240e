package com.velvorix.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the telephone switch and its CTI server, which cannot be had here: the switch's
 * stations and calls (CallModel), the CTI server's device, media and call control service on
 * plain TCP (DmccService) with the calls' audio as RTP (RtpEndpoint), its telephony link for
 * JTAPI clients (CtiService), and a line-based control port on loopback for tries and tests.
 * Started on this machine's loopback addresses only.
 * <p>
 * Arguments, name=value (defaults in brackets): dmcc [127.0.0.1:4721] the DMCC service's address;
 * control [the DMCC address, port 4729] the control port; user, password: the application
 * session's (none: any); switch: the switch name GetDeviceId must give (none: any);
 * stationcode: the IP station security code a registration must give (none: any);
 * stations [2000-2999]: the plain stations; ports [3000-3099]: the IP soft-phone extensions;
 * fac: the service observe feature access code (none: the SO button only); packet [60]: the
 * packet interval in ms; node [1]: the UCID node; vdns [5000-5099], skills [6000-6099], agents
 * [7000-7099]: the VDNs, ACD skill groups and agent IDs; cti [the DMCC host, port 450] the telephony link's address, service
 * [STANDIN#CSTA] its service name, ctiuser, ctipassword: its login (default: user, password).
 * <p>
 * Control commands, one a line; every reply ends with a line "ok ..." or "error ...":
 * call FROM TO, answer NUMBER, hangup NUMBER, conf NUMBER OTHER (NUMBER conferences OTHER into
 * its call: a soft phone rings, another number alerts until answered), dtmf NUMBER DIGITS,
 * display PORT TEXT, tone NUMBER HZ, name NUMBER TEXT, capture PORT FILE|stop (writes what the
 * soft phone sends to a WAV file), calls, phones, drop (closes every DMCC link), route FROM VDN
 * TO [UUI] (FROM calls the VDN, which routes the call to the station or skill group TO), logon
 * AGENT SKILL STATION, logoff AGENT SKILL, agents, drop cti (closes every telephony link), quit.
 */
public class SwitchStandIn {
	public final CallModel model;
	public final DmccService dmcc;
	public final CtiService cti;
	private final ServerSocket control;

	/** run as a program: "quit" ends the process, and the control port keeps it running */
	private static boolean program = false;

	public static void main(String[] args) throws IOException {
		program = true;
		SwitchStandIn s = start(args);
		System.out.println("switch stand-in: DMCC on " + s.dmccAddress + ", CTI on " + s.ctiAddress + ", control on "
				+ s.control.getLocalSocketAddress());
	}

	private final String dmccAddress, ctiAddress;

	public static SwitchStandIn start(String... args) throws IOException {
		Map<String, String> a = new HashMap<String, String>();
		for (String arg : args)
			a.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		return new SwitchStandIn(a);
	}

	private SwitchStandIn(Map<String, String> a) throws IOException {
		dmccAddress = a.getOrDefault("dmcc", "127.0.0.1:4721");
		InetSocketAddress at = address(dmccAddress);
		model = new CallModel(a.getOrDefault("stations", "2000-2999"), a.getOrDefault("ports", "3000-3099"), a.get("fac"),
				Integer.parseInt(a.getOrDefault("node", "1")), a.getOrDefault("vdns", "5000-5099"), a.getOrDefault("skills", "6000-6099"),
				a.getOrDefault("agents", "7000-7099"));
		dmcc = new DmccService(model, at, a.get("user"), a.get("password"), a.get("switch"), a.get("stationcode"),
				Integer.parseInt(a.getOrDefault("packet", "60")));
		ctiAddress = a.getOrDefault("cti", at.getAddress().getHostAddress() + ":450");
		cti = new CtiService(model, address(ctiAddress), a.getOrDefault("service", "STANDIN#CSTA"), a.getOrDefault("ctiuser", a.get("user")),
				a.getOrDefault("ctipassword", a.get("password")));
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(address(a.getOrDefault("control", at.getAddress().getHostAddress() + ":4729")));
		Thread t = new Thread(this::accept, "switch control");
		t.setDaemon(!program);
		t.start();
	}

	private static InetSocketAddress address(String hostPort) throws IOException {
		int colon = hostPort.lastIndexOf(':');
		InetAddress host = InetAddress.getByName(hostPort.substring(0, colon));
		if (!host.isLoopbackAddress())
			throw new IOException("loopback addresses only: " + hostPort);
		return new InetSocketAddress(host, Integer.parseInt(hostPort.substring(colon + 1)));
	}

	/** stops the DMCC service and the control port */
	public void stop() {
		dmcc.stop();
		cti.stop();
		model.timer.shutdownNow();
		try {
			control.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		while (!control.isClosed()) {
			try {
				final Socket s = control.accept();
				Thread t = new Thread(() -> serve(s), "switch control " + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().isEmpty())
					continue;
				String reply;
				try {
					reply = command(line.trim().split("\\s+", 3), out);
				} catch (IllegalStateException | IOException e) {
					reply = "error " + e.getMessage();
				} catch (RuntimeException e) {
					reply = "error " + e;
				}
				out.println(reply);
				if (line.trim().equals("quit")) {
					stop();
					if (program)
						System.exit(0);
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	private CallModel.Station number(String n) {
		CallModel.Station s = model.station(n);
		if (s == null)
			throw new IllegalStateException("unknown number: " + n);
		return s;
	}

	private DmccService.Terminal phone(String n) {
		CallModel.Station s = number(n);
		if (!(s.phone instanceof DmccService.Terminal))
			throw new IllegalStateException("not a registered soft phone: " + n);
		return (DmccService.Terminal) s.phone;
	}

	/** runs one control command; lines of a listing go to out, the result is returned */
	private String command(String[] c, PrintWriter out) throws IOException {
		switch (c[0]) {
		case "call":
			if (number(c[1]).kind == CallModel.PORT)
				throw new IllegalStateException("a soft phone dials for itself");
			return "ok call " + model.call(number(c[1]), c[2]).id;
		case "answer":
			model.answer(number(c[1]));
			return "ok";
		case "hangup":
			model.hangup(number(c[1]));
			return "ok";
		case "conf":
			model.conference(number(c[1]), number(c[2]));
			return "ok";
		case "dtmf":
			model.dtmf(number(c[1]), c[2]);
			return "ok";
		case "display":
			phone(c[1]).display(c.length > 2 ? c[2] : "");
			return "ok";
		case "tone":
			number(c[1]).tone = Integer.parseInt(c[2]);
			return "ok";
		case "name":
			number(c[1]).name = c[2];
			return "ok";
		case "capture":
			phone(c[1]).capture(c[2].equals("stop") ? null : c[2]);
			return "ok";
		case "calls":
			int n = 0;
			for (CallModel.Call call : model.calls()) {
				StringBuilder sb = new StringBuilder("call ").append(call.id).append(" ucid ").append(call.ucidString());
				synchronized (model) {
					for (CallModel.Party p : call.parties)
						sb.append(' ').append(p.station.number).append(p.state == CallModel.CONNECTED ? ":connected" : ":alerting");
				}
				out.println(sb);
				n++;
			}
			return "ok " + n + " calls";
		case "phones":
			n = 0;
			for (CallModel.Station s : model.stations()) {
				if (!(s.phone instanceof DmccService.Terminal))
					continue;
				DmccService.Terminal t = (DmccService.Terminal) s.phone;
				CallModel.Call call = s.call();
				out.println("phone " + s.number + " " + t.codec + " rtp 127.0.0.1:" + t.rtpPort + (s.offhook ? " offhook" : " onhook")
						+ (call != null ? " call " + call.id : "") + (s.observing != null ? " observing " + s.observing : ""));
				n++;
			}
			return "ok " + n + " phones";
		case "drop":
			if (c.length > 1 && c[1].equals("cti"))
				cti.dropSessions();
			else
				dmcc.dropSessions();
			return "ok";
		case "route":
			String[] r = c[2].split("\\s+", 3);
			return "ok call " + model.route(number(c[1]), number(r[0]), r[1], r.length > 2 ? r[2] : null).id;
		case "logon":
			r = c[2].split("\\s+");
			model.logon(number(c[1]), number(r[0]), number(r[1]));
			return "ok";
		case "logoff":
			model.logoff(number(c[1]), number(c[2]));
			return "ok";
		case "agents":
			n = 0;
			for (CallModel.Station s : model.stations())
				if (s.kind == CallModel.SKILL)
					for (CallModel.Agent g : model.agents(s)) {
						out.println("agent " + g.id.number + " " + s.number + " " + g.station.number + " " + g.id.name);
						n++;
					}
			return "ok " + n + " agents";
		case "quit":
			return "ok";
		}
		throw new IllegalStateException("unknown command: " + c[0]);
	}
}
