package com.velvorix.standin.cti;

import com.avaya.jtapi.tsapi.LucentProvider;
import com.avaya.jtapi.tsapi.TsapiPlatformException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.InvalidArgumentException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.ProviderListener;
import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.capabilities.AddressCapabilities;
import javax.telephony.capabilities.CallCapabilities;
import javax.telephony.capabilities.ConnectionCapabilities;
import javax.telephony.capabilities.ProviderCapabilities;
import javax.telephony.capabilities.TerminalCapabilities;
import javax.telephony.capabilities.TerminalConnectionCapabilities;
import javax.telephony.events.CallEv;

/**
 * Stand-in for the provider of the TSAPI JTAPI implementation (see TsapiPeer): a client of the
 * switch stand-in's telephony link (com.velvorix.standin.CtiService, whose javadoc gives the
 * protocol). It keeps a mirror of the switch's calls from the link's events and tells the
 * observers of the addresses and calls as JTAPI events, on one thread of its own; in service once
 * the session is open, out of service when the link drops.
 */
public class CtiProvider implements LucentProvider {
	static final int IN_SERVICE = 16, OUT_OF_SERVICE = 17, SHUTDOWN = 18;
	/** the causes of the provider's events: the link was lost, the provider was shut down */
	static final int CAUSE_LINK_LOST = 1, CAUSE_SHUTDOWN = 2;

	private final String service;
	private final Socket socket;
	private final OutputStream out;
	private final Map<Integer, CompletableFuture<String[]>> pending = new HashMap<Integer, CompletableFuture<String[]>>();
	private int lastId = 0;
	private int state = IN_SERVICE;
	private final List<ProviderObserver> observers = new ArrayList<ProviderObserver>();
	final Map<String, CtiAddress> addresses = new HashMap<String, CtiAddress>();
	final Map<Integer, CtiCall> calls = new LinkedHashMap<Integer, CtiCall>();
	/** tells the observers, one event list after the other */
	private final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "CTI events");
		t.setDaemon(true);
		return t;
	});

	/** the service names the server offers */
	public static List<String> services(String host, int port) throws IOException {
		try (Socket s = connect(host, port)) {
			s.getOutputStream().write("1\tservices\n".getBytes(StandardCharsets.UTF_8));
			String[] f = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().split("\t");
			return Arrays.asList(f).subList(2, f.length);
		}
	}

	private static Socket connect(String host, int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), 5000);
		return s;
	}

	/** opens the service on the server: in service on return */
	public CtiProvider(String host, int port, String service, String login, String passwd) throws IOException {
		this.service = service;
		socket = connect(host, port);
		out = socket.getOutputStream();
		Thread t = new Thread(this::read, "CTI link " + host + ":" + port);
		t.setDaemon(true);
		t.start();
		try {
			request("open", service, login, passwd);
		} catch (RuntimeException e) {
			socket.close();
			throw new IOException(e.getMessage());
		}
	}

	/** sends a request and waits for its reply's values; a refusal or a dead link throws */
	String[] request(String... args) {
		CompletableFuture<String[]> reply = new CompletableFuture<String[]>();
		int id;
		synchronized (pending) {
			id = ++lastId;
			pending.put(id, reply);
		}
		StringBuilder sb = new StringBuilder().append(id);
		for (String a : args)
			sb.append('\t').append(a == null ? "" : a);
		try {
			synchronized (out) {
				out.write(sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
			}
			String[] f = reply.get(10, TimeUnit.SECONDS);
			if (f[1].equals("error"))
				throw new TsapiPlatformException(2, 0, f.length > 3 ? f[2] + ": " + f[3] : "refused");
			return Arrays.copyOfRange(f, 2, f.length);
		} catch (TsapiPlatformException e) {
			throw e;
		} catch (Exception e) {
			throw new TsapiPlatformException(1, 0, "CTI link: " + e);
		} finally {
			synchronized (pending) {
				pending.remove(id);
			}
		}
	}

	private void read() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String l; (l = in.readLine()) != null;) {
				String[] f = l.split("\t", -1);
				if (f[0].equals("-"))
					event(f);
				else {
					CompletableFuture<String[]> reply;
					synchronized (pending) {
						reply = pending.get(Integer.valueOf(f[0]));
					}
					if (reply != null)
						reply.complete(f);
				}
			}
		} catch (IOException e) {
			// link lost
		}
		end(OUT_OF_SERVICE);
	}

	/** the link is lost (OUT_OF_SERVICE) or the provider shut down: the observers are told, once */
	private void end(int to) {
		List<ProviderObserver> po;
		List<Object[]> told = new ArrayList<Object[]>();
		synchronized (this) {
			if (state == SHUTDOWN || state == to)
				return;
			state = to;
			po = new ArrayList<ProviderObserver>(observers);
			for (CtiCall c : calls.values())
				for (CallObserver o : c.unobserve(null))
					told.add(new Object[] { o, new CallEv[] { new CtiEvents.CallEvent(103, c) } });
			calls.clear();
			for (CtiAddress a : addresses.values())
				told.addAll(a.endObservation());
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		synchronized (pending) {
			for (CompletableFuture<String[]> f : pending.values())
				f.completeExceptionally(new IOException("link closed"));
		}
		int cause = to == SHUTDOWN ? CAUSE_SHUTDOWN : CAUSE_LINK_LOST;
		for (ProviderObserver o : po)
			tell(o, new CtiEvents.ProvEvent(to == SHUTDOWN ? 114 : 113, cause, this), new CtiEvents.ProvEvent(112, cause, this));
		tell(told);
	}

	/** gives the event lists to the observers, in order, on the events thread (none once shut down) */
	void tell(final List<Object[]> told) {
		try {
			if (!told.isEmpty())
				dispatch.execute(() -> CtiEvents.deliver(told));
		} catch (RejectedExecutionException e) {
			// shut down
		}
	}

	private void tell(ProviderObserver o, CtiEvents.ProvEvent... evs) {
		List<Object[]> l = new ArrayList<Object[]>();
		l.add(new Object[] { o, evs });
		tell(l);
	}

	/** an event of the link: a change of a call or an agent's log on or off */
	private void event(String[] f) {
		List<Object[]> told;
		synchronized (this) {
			if (state != IN_SERVICE)
				return;
			if (f[1].equals("agent")) {
				CtiAddress skill = address(f[3], "skill");
				told = skill.agentEvent(f[2].equals("on"), new CtiAddress.CtiAgent(f[4], address(f[5], "station")));
			} else {
				int id = Integer.parseInt(f[2]);
				CtiCall c = calls.get(id);
				if (c == null) {
					if (f[4].equals("ended"))
						return;
					calls.put(id, c = new CtiCall(this, f[3]));
				}
				c.details(f[7], f[8], f[9], f[10], f[11], f[12]);
				told = c.change(f[4], f[5].isEmpty() ? null : address(f[5], f[6]));
				if (f[4].equals("ended"))
					calls.remove(id);
			}
		}
		tell(told);
	}

	/** the address of the name, known or made with the kind given (null: asked of the server) */
	synchronized CtiAddress address(String name, String kind) {
		if (name == null || name.isEmpty())
			return null;
		CtiAddress a = addresses.get(name);
		if (a == null && kind != null)
			addresses.put(name, a = CtiAddress.make(this, name, kind));
		return a;
	}

	/** a known address, or asked of the server; null if the link is down */
	CtiAddress find(String name) {
		CtiAddress a = address(name, null);
		if (a == null && name != null && !name.isEmpty())
			try {
				a = address(name, request("address", name)[0]);
			} catch (RuntimeException e) {
				// down
			}
		return a;
	}

	synchronized CtiCall[] callsAt(CtiAddress a) {
		List<CtiCall> l = new ArrayList<CtiCall>();
		for (CtiCall c : calls.values())
			if (c.connection(a) != null)
				l.add(c);
		return l.toArray(new CtiCall[l.size()]);
	}

	// --- Provider ------------------------------------------------------------------------

	public synchronized int getState() {
		return state;
	}

	public String getName() {
		return service;
	}

	public Address getAddress(String number) throws InvalidArgumentException {
		CtiAddress a = find(number);
		if (a == null)
			throw new InvalidArgumentException("no address " + number + " (provider " + (getState() == IN_SERVICE ? "in service)" : "down)"));
		return a;
	}

	public Date getSwitchDateAndTime() {
		return new Date(Long.parseLong(request("time")[0]));
	}

	/** the observer is told that the provider is in service, soon */
	public void addObserver(ProviderObserver observer) {
		synchronized (this) {
			observers.add(observer);
			if (state != IN_SERVICE)
				return;
		}
		tell(observer, new CtiEvents.ProvEvent(111, 0, this));
	}

	public synchronized ProviderObserver[] getObservers() {
		return observers.isEmpty() ? null : observers.toArray(new ProviderObserver[observers.size()]);
	}

	/**
	 * JTAPI delivers a ProvObservationEndedEv to a removed provider observer as its last event.
	 * This stub only drops the observer and tells it nothing.
	 */
	public synchronized void removeObserver(ProviderObserver observer) {
		observers.remove(observer);
	}

	public void shutdown() {
		end(SHUTDOWN);
		dispatch.shutdown();
	}

	public synchronized Call[] getCalls() {
		return calls.isEmpty() ? null : calls.values().toArray(new Call[calls.size()]);
	}

	/**
	 * This always gives null in this stub, even for addresses it has made. The TSAPI provider
	 * returns its local addresses.
	 */
	public Address[] getAddresses() {
		return null;
	}

	/**
	 * This always gives null in this stub, even for terminals of addresses it knows. The TSAPI
	 * provider returns its local terminals.
	 */
	public Terminal[] getTerminals() {
		return null;
	}

	public Terminal getTerminal(String name) throws InvalidArgumentException {
		CtiAddress a = find(name);
		if (a == null || a.getTerminals() == null)
			throw new InvalidArgumentException("no terminal " + name);
		return a.getTerminals()[0];
	}

	/**
	 * The TSAPI provider creates calls. This stub always throws.
	 */
	public Call createCall() throws MethodNotSupportedException {
		throw new MethodNotSupportedException("the stand-in makes no calls");
	}

	/**
	 * The TSAPI provider accepts provider listeners. This stub always refuses them and supports
	 * only observers.
	 */
	public void addProviderListener(ProviderListener listener) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("observers only");
	}

	public ProviderListener[] getProviderListeners() {
		return null;
	}

	public void removeProviderListener(ProviderListener listener) {
	}

	/**
	 * Every capabilities query in this stub gives null. JTAPI's provider returns a capabilities
	 * object from each.
	 */
	public ProviderCapabilities getProviderCapabilities() {
		return null;
	}

	public CallCapabilities getCallCapabilities() {
		return null;
	}

	public AddressCapabilities getAddressCapabilities() {
		return null;
	}

	public TerminalCapabilities getTerminalCapabilities() {
		return null;
	}

	public ConnectionCapabilities getConnectionCapabilities() {
		return null;
	}

	public TerminalConnectionCapabilities getTerminalConnectionCapabilities() {
		return null;
	}

	public ProviderCapabilities getCapabilities() {
		return null;
	}

	public ProviderCapabilities getProviderCapabilities(Terminal terminal) {
		return null;
	}

	public CallCapabilities getCallCapabilities(Terminal terminal, Address address) {
		return null;
	}

	public ConnectionCapabilities getConnectionCapabilities(Terminal terminal, Address address) {
		return null;
	}

	public AddressCapabilities getAddressCapabilities(Terminal terminal) {
		return null;
	}

	public TerminalConnectionCapabilities getTerminalConnectionCapabilities(Terminal terminal) {
		return null;
	}

	public TerminalCapabilities getTerminalCapabilities(Terminal terminal) {
		return null;
	}
}
