package com.velvorix.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the telephone switch's call processing: the switch's stations and calls, as the
 * switch stand-in (SwitchStandIn) serves them to its DMCC clients and its control port.
 * <p>
 * Numbers: the plain stations and the IP soft-phone extensions ("ports") the switch administers,
 * its VDNs, ACD skill groups and agent IDs, and outside numbers (any other number of at least 7
 * digits). A
 * soft phone is a port on which a client registered a terminal (a Phone). Each number has a tone
 * of its own, its sound source in a call; a soft phone's sound source is what it sends. Agents
 * log on to skill groups at stations; a call routed through a VDN goes to a station or to a
 * free agent of a skill group.
 * <p>
 * A call has parties, each alerting or connected; a call ends when fewer than two parties are
 * left, and the soft phones still in it are put on hook. A soft phone that service-observes a
 * station hears the calls of that station without being a party. Every change goes through this
 * class under its lock; listeners (a CTI link) are told of each change of a party.
 */
public class CallModel {
	public static final int STATION = 1, PORT = 2, OUTSIDE = 3, VDN = 4, SKILL = 5, AGENT = 6;
	public static final int ALERTING = 1, CONNECTED = 2;
	/** button ids: the line (call appearance), service observe, conference/display */
	public static final int BTN_LINE = 263, BTN_SO = 264, BTN_CONFDISP = 265;
	/** the features on the buttons, as GetButtonInformation gives them */
	public static final int FEATURE_LINE = 1, FEATURE_SO = 85, FEATURE_CONFDISP = 325;
	/** lamp colour and modes */
	public static final int GREEN = 3, BROKEN_FLUTTER = 0, OFF = 2, STEADY = 3, FLASH = 7;
	private static final String DIALTONE = "dial tone";

	/** What the switch does at a registered soft phone; the DMCC service's terminal implements it. */
	public interface Phone {
		void ring();

		void hook(boolean offhook);

		/** the phone's media starts (true) or stops */
		void media(boolean on);

		void display(String text);

		void lamp(int button, int color, int mode);

		/** digits heard in the phone's media */
		void digits(String digit);

		/** adds what the phone sent at sample times t.. to out; false if it sends nothing */
		boolean source(long t, int[] out);

		void unregistered(int code, String reason);
	}

	/** Told of every change of a party (a CTI link). */
	public interface Listener {
		/** what: "alerting", "connected", "dropped", "ended" (p null) */
		void changed(Call c, Party p, String what);

		/** the agent logged on to (on) or off the skill group */
		default void agent(Station skill, Agent a, boolean on) {
		}
	}

	/** An ACD agent (the number of its ID) logged on at a station, to one or more skill groups. */
	public class Agent {
		public final Station id;
		public final Station station;
		public final List<Station> skills = new ArrayList<Station>();

		Agent(Station id, Station station) {
			this.id = id;
			this.station = station;
		}
	}

	public class Station {
		public final String number;
		public final int kind;
		public String name;
		public int tone;
		/** set by a CTI link: the agent logged on here */
		public String agentId, agentName;
		public Phone phone;
		// the soft phone's line
		boolean offhook;
		boolean dialling;
		boolean soDialling;
		StringBuilder dialled = new StringBuilder();
		long lastDigit;
		/** the station this soft phone service-observes */
		public String observing;
		Object mediaKey;
		boolean mediaPending;
		int displayIndex = -1;

		Station(String number, int kind) {
			this.number = number;
			this.kind = kind;
			long n = Long.parseLong(number.length() > 9 ? number.substring(number.length() - 9) : number);
			tone = 400 + (int) (n % 20) * 100;
			name = new String[] { "", "Station ", "Port ", "Outside ", "VDN ", "Skill ", "Agent " }[kind] + number;
			if (name.length() > 19)
				name = name.substring(0, 19);
		}

		public Call call() {
			for (Call c : calls.values())
				if (c.party(this) != null)
					return c;
			return null;
		}
	}

	public class Party {
		public final Station station;
		public int state;
		/** the number that brought this party into the call: the caller, the called, who conferenced it */
		public String by;

		Party(Station s, int state, String by) {
			station = s;
			this.state = state;
			this.by = by;
		}
	}

	public class Call {
		public final int id;
		public final long ucid;
		public final String originator;
		public final List<Party> parties = new ArrayList<Party>();
		/** the VDN the call came through, the skill group that delivered it, and its user-to-user information */
		public String vdn, vdnName, skill, uui;
		/** the number the caller dialled */
		public String called;

		Call(String originator) {
			id = ++lastCallId;
			long secs = System.currentTimeMillis() / 1000;
			ucid = ((long) node << 48) | ((long) (id & 0xffff) << 32) | secs;
			this.originator = originator;
		}

		public Party party(Station s) {
			for (Party p : parties)
				if (p.station == s)
					return p;
			return null;
		}

		public List<Party> connected() {
			List<Party> l = new ArrayList<Party>();
			for (Party p : parties)
				if (p.state == CONNECTED)
					l.add(p);
			return l;
		}

		/** the universal call id as 20 digits: node, sequence, seconds */
		public String ucidString() {
			return String.format("%05d%05d%010d", ucid >> 48, (ucid >> 32) & 0xffff, ucid & 0xffffffffL);
		}
	}

	private final Map<String, Station> stations = new LinkedHashMap<String, Station>();
	private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<long[]> stationRanges, portRanges, vdnRanges, skillRanges, agentRanges;
	private final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
	private final String fac;
	private final int node;
	private int lastCallId = 0;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "switch timer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * @param stationRanges the plain stations, e.g. "2000-2099,2500"
	 * @param portRanges the IP soft-phone extensions
	 * @param fac the service observe feature access code, or null
	 * @param vdnRanges the VDNs
	 * @param skillRanges the ACD skill groups
	 * @param agentRanges the agent IDs
	 */
	public CallModel(String stationRanges, String portRanges, String fac, int node, String vdnRanges, String skillRanges,
			String agentRanges) {
		this.stationRanges = ranges(stationRanges);
		this.portRanges = ranges(portRanges);
		this.vdnRanges = ranges(vdnRanges);
		this.skillRanges = ranges(skillRanges);
		this.agentRanges = ranges(agentRanges);
		this.fac = fac;
		this.node = node;
	}

	private static List<long[]> ranges(String spec) {
		List<long[]> l = new ArrayList<long[]>();
		for (String r : spec.split(",")) {
			if (r.trim().isEmpty())
				continue;
			String[] ends = r.trim().split("-");
			l.add(new long[] { ends[0].length(), Long.parseLong(ends[0]), Long.parseLong(ends[ends.length - 1]) });
		}
		return l;
	}

	private static boolean in(List<long[]> ranges, String number) {
		for (long[] r : ranges) {
			long n = Long.parseLong(number);
			if (number.length() == r[0] && n >= r[1] && n <= r[2])
				return true;
		}
		return false;
	}

	/** @return the station of the number, or null if the switch knows no such number */
	public synchronized Station station(String number) {
		if (number == null || !number.matches("[0-9]{1,20}"))
			return null;
		Station s = stations.get(number);
		if (s == null) {
			int kind = in(portRanges, number) ? PORT : in(stationRanges, number) ? STATION : in(vdnRanges, number) ? VDN
					: in(skillRanges, number) ? SKILL : in(agentRanges, number) ? AGENT : number.length() >= 7 ? OUTSIDE : 0;
			if (kind == 0)
				return null;
			s = new Station(number, kind);
			stations.put(number, s);
		}
		return s;
	}

	public synchronized void addListener(Listener l) {
		listeners.add(l);
	}

	public synchronized Collection<Call> calls() {
		return new ArrayList<Call>(calls.values());
	}

	public synchronized Collection<Station> stations() {
		return new ArrayList<Station>(stations.values());
	}

	private void tell(Call c, Party p, String what) {
		for (Listener l : listeners)
			l.changed(c, p, what);
	}

	/** the agents logged on to the skill group */
	public synchronized List<Agent> agents(Station skill) {
		List<Agent> l = new ArrayList<Agent>();
		for (Agent a : agents.values())
			if (a.skills.contains(skill))
				l.add(a);
		return l;
	}

	/** the agent logs on to the skill group at the station */
	public synchronized void logon(Station id, Station skill, Station at) {
		if (id.kind != AGENT)
			throw new IllegalStateException("not an agent ID: " + id.number);
		if (skill.kind != SKILL)
			throw new IllegalStateException("not a skill group: " + skill.number);
		if (at.kind != STATION && at.kind != PORT)
			throw new IllegalStateException("not a station: " + at.number);
		Agent a = agents.get(id.number);
		if (a != null && a.station != at)
			throw new IllegalStateException("agent " + id.number + " is logged on at " + a.station.number);
		if (a == null && at.agentId != null)
			throw new IllegalStateException("agent " + at.agentId + " is logged on at " + at.number);
		if (a == null)
			agents.put(id.number, a = new Agent(id, at));
		at.agentId = id.number;
		at.agentName = id.name;
		if (!a.skills.contains(skill)) {
			a.skills.add(skill);
			for (Listener l : listeners)
				l.agent(skill, a, true);
		}
	}

	/** the agent logs off the skill group, and off the station once in no group */
	public synchronized void logoff(Station id, Station skill) {
		Agent a = agents.get(id.number);
		if (a == null || !a.skills.remove(skill))
			throw new IllegalStateException("agent " + id.number + " is not logged on to " + skill.number);
		if (a.skills.isEmpty()) {
			agents.remove(id.number);
			a.station.agentId = a.station.agentName = null;
		}
		for (Listener l : listeners)
			l.agent(skill, a, false);
	}

	private static String busy(Station s) {
		return "busy: " + s.number;
	}

	// --- calls ---------------------------------------------------------------------------

	/**
	 * from calls to; a soft phone that is called rings, other numbers alert until answered.
	 * @return the call
	 */
	public synchronized Call call(Station from, String to) throws IllegalStateException {
		Station callee = station(to);
		if (callee == null)
			throw new IllegalStateException("unknown number: " + to);
		if (callee == from)
			throw new IllegalStateException("a number cannot call itself");
		if (callee.kind >= VDN || from.kind >= VDN)
			throw new IllegalStateException("only stations and outside numbers call (a VDN routes: route FROM VDN TO)");
		if (from.call() != null)
			throw new IllegalStateException(busy(from));
		if (busyForCall(callee))
			throw new IllegalStateException(busy(callee));
		Call c = new Call(from.number);
		c.called = to;
		calls.put(c.id, c);
		Party p = new Party(from, CONNECTED, to);
		c.parties.add(p);
		tell(c, p, "connected");
		alert(c, callee, from.number);
		update();
		return c;
	}

	/**
	 * from calls the VDN, which routes the call to a station or to the first free agent of a skill
	 * group, with the user-to-user information (or null). The VDN is in the call while it routes.
	 * @return the call
	 */
	public synchronized Call route(Station from, Station vdn, String to, String uui) throws IllegalStateException {
		Station target = station(to);
		if (vdn.kind != VDN)
			throw new IllegalStateException("not a VDN: " + vdn.number);
		if (target == null || (target.kind != STATION && target.kind != PORT && target.kind != SKILL))
			throw new IllegalStateException("not a station or skill group: " + to);
		if (from.call() != null)
			throw new IllegalStateException(busy(from));
		Station callee = target;
		if (target.kind == SKILL) {
			callee = null;
			for (Agent a : agents(target))
				if (!busyForCall(a.station) && callee == null)
					callee = a.station;
			if (callee == null)
				throw new IllegalStateException("no free agent in " + to);
		} else if (busyForCall(target))
			throw new IllegalStateException(busy(target));
		if (callee == from)
			throw new IllegalStateException("a number cannot call itself");
		Call c = new Call(from.number);
		c.called = vdn.number;
		c.vdn = vdn.number;
		c.vdnName = vdn.name;
		c.skill = target.kind == SKILL ? target.number : null;
		c.uui = uui;
		calls.put(c.id, c);
		Party p = new Party(from, CONNECTED, vdn.number);
		c.parties.add(p);
		tell(c, p, "connected");
		Party v = new Party(vdn, ALERTING, from.number);
		tell(c, v, "alerting");
		alert(c, callee, vdn.number);
		tell(c, v, "dropped");
		update();
		return c;
	}

	private boolean busyForCall(Station s) {
		if (s.kind == PORT && (s.phone == null || s.offhook))
			return true;
		return s.call() != null;
	}

	private void alert(Call c, Station s, String by) {
		Party p = new Party(s, ALERTING, by);
		c.parties.add(p);
		tell(c, p, "alerting");
		if (s.phone != null) {
			s.phone.ring();
			s.phone.lamp(BTN_LINE, GREEN, FLASH);
		}
	}

	/** the party of s in call c answers */
	private void connect(Call c, Party p) {
		p.state = CONNECTED;
		tell(c, p, "connected");
		if (p.station.phone != null)
			p.station.phone.lamp(BTN_LINE, GREEN, STEADY);
		if (c.connected().size() > 2)
			displayAll(c, "CONFERENCE " + c.connected().size());
	}

	/** a plain station or an outside number answers its alerting call */
	public synchronized void answer(Station s) {
		Call c = s.call();
		if (c == null || c.party(s).state != ALERTING)
			throw new IllegalStateException("not alerting: " + s.number);
		if (s.kind == PORT)
			throw new IllegalStateException("a soft phone answers by going off hook");
		connect(c, c.party(s));
		update();
	}

	/** s leaves its call; a soft phone is also put on hook */
	public synchronized void hangup(Station s) {
		if (s.kind == PORT && s.phone != null && s.offhook) {
			onhook(s);
			s.phone.hook(false);
			update();
			return;
		}
		if (s.call() == null)
			throw new IllegalStateException("not in a call: " + s.number);
		drop(s);
		update();
	}

	private void drop(Station s) {
		Call c = s.call();
		if (c == null)
			return;
		Party p = c.party(s);
		c.parties.remove(p);
		tell(c, p, "dropped");
		if (s.phone != null)
			s.phone.lamp(BTN_LINE, GREEN, OFF);
		if (c.parties.size() < 2 || c.connected().isEmpty()) {
			end(c);
			return;
		}
		List<Party> left = c.connected();
		if (left.size() == 2) {
			// the display of each port left shows the other party
			for (Party q : left)
				if (q.station.phone != null)
					for (Party o : left)
						if (o != q)
							q.station.phone.display(line(o.station));
		} else
			displayAll(c, "CONFERENCE " + left.size());
	}

	private void end(Call c) {
		calls.remove(c.id);
		for (Party p : new ArrayList<Party>(c.parties)) {
			c.parties.remove(p);
			tell(c, p, "dropped");
			Station s = p.station;
			if (s.phone != null) {
				s.phone.lamp(BTN_LINE, GREEN, OFF);
				if (s.offhook) {
					s.offhook = false;
					s.phone.hook(false);
				}
			}
		}
		tell(c, null, "ended");
	}

	/**
	 * the other number is brought into s's call by s (a conference): a soft phone rings, another
	 * number alerts until it answers
	 */
	public synchronized void conference(Station s, Station other) {
		Call c = s.call();
		if (c == null)
			throw new IllegalStateException("not in a call: " + s.number);
		if ((other.kind == PORT && other.phone == null) || other.kind >= VDN)
			throw new IllegalStateException("cannot be conferenced: " + other.number);
		if (busyForCall(other))
			throw new IllegalStateException(busy(other));
		alert(c, other, s.number);
		update();
	}

	/**
	 * a CTI link's single-step conference: the soft phone joins call c at once, off hook and
	 * without ringing, brought in by the first internal party
	 */
	public synchronized void singleStep(Call c, Station port) {
		if (calls.get(c.id) != c)
			throw new IllegalStateException("no such call: " + c.id);
		if (port.kind != PORT || port.phone == null)
			throw new IllegalStateException("not a registered soft phone: " + port.number);
		if (busyForCall(port))
			throw new IllegalStateException(busy(port));
		String by = c.originator;
		for (Party q : c.connected())
			if (q.station.kind != OUTSIDE) {
				by = q.station.number;
				break;
			}
		Party p = new Party(port, ALERTING, by);
		c.parties.add(p);
		port.offhook = true;
		port.phone.hook(true);
		connect(c, p);
		update();
	}

	/** the call of that id, or null */
	public synchronized Call call(int id) {
		return calls.get(id);
	}

	/** s sends digits: the soft phones that hear s detect them */
	public synchronized void dtmf(Station s, String digits) {
		Call c = s.call();
		if (c == null || c.party(s).state != CONNECTED)
			throw new IllegalStateException("not talking: " + s.number);
		for (char d : digits.toCharArray())
			for (Station l : hearers(c))
				if (l != s)
					l.phone.digits(String.valueOf(d));
	}

	/** the soft phones that hear call c: its connected ports and the observers of its parties */
	private List<Station> hearers(Call c) {
		List<Station> l = new ArrayList<Station>();
		for (Station s : stations.values())
			if (s.phone != null && mediaKey(s) == c)
				l.add(s);
		return l;
	}

	private void displayAll(Call c, String text) {
		for (Station s : hearers(c))
			s.phone.display(text);
	}

	/** a display line: the name in columns 0-18, the number in 20-34, 40 in all */
	static String line(Station s) {
		return String.format("%-19.19s %-15.15s     ", s.name, s.number);
	}

	// --- soft phones ---------------------------------------------------------------------

	/** a client registered (phone) or unregistered (null) a terminal on the port */
	public synchronized void register(Station port, Phone phone) {
		if (port.phone != null && port.phone != phone) {
			Phone old = port.phone;
			release(port);
			if (phone != null)
				old.unregistered(2, "registered elsewhere");
		}
		port.phone = phone;
		update();
	}

	private void release(Station s) {
		onhook(s);
		if (s.mediaKey != null)
			s.phone.media(false);
		s.mediaKey = null;
		s.phone = null;
	}

	private void onhook(Station s) {
		s.offhook = false;
		s.dialling = s.soDialling = false;
		if (s.observing != null && s.phone != null)
			s.phone.lamp(BTN_SO, GREEN, OFF);
		s.observing = null;
		drop(s);
	}

	/** the soft phone sets its hookswitch */
	public synchronized void hook(Station s, boolean offhook) {
		if (offhook && !s.offhook) {
			s.offhook = true;
			s.phone.hook(true);
			Call c = s.call();
			if (c != null && c.party(s).state == ALERTING)
				connect(c, c.party(s));
			else
				startDialling(s, false);
		} else if (!offhook && s.offhook) {
			onhook(s);
			s.phone.hook(false);
		}
		update();
	}

	private void startDialling(Station s, boolean so) {
		s.dialling = true;
		s.soDialling = so;
		s.dialled.setLength(0);
	}

	/** the soft phone presses a button: 0-9, 10 '*', 11 '#', or a button id */
	public synchronized void press(final Station s, int button) {
		if (button >= 0 && button <= 11) {
			String d = button == 10 ? "*" : button == 11 ? "#" : String.valueOf(button);
			if (s.dialling) {
				s.dialled.append(d);
				final long at = s.lastDigit = System.currentTimeMillis();
				if (d.equals("#") || isStationNumber(dialledNumber(s)))
					dialled(s);
				else
					timer.schedule(() -> {
						synchronized (CallModel.this) {
							if (s.dialling && s.lastDigit == at)
								dialled(s);
						}
					}, 1500, TimeUnit.MILLISECONDS);
			} else if (s.call() != null && s.call().party(s).state == CONNECTED)
				for (Station l : hearers(s.call()))
					if (l != s)
						l.phone.digits(d);
		} else if (button == BTN_SO) {
			if (s.observing == null && !s.dialling && s.call() == null) {
				if (!s.offhook) {
					s.offhook = true;
					s.phone.hook(true);
				}
				startDialling(s, true);
			}
		} else if (button == BTN_CONFDISP) {
			Object key = mediaKey(s);
			List<Station> others = new ArrayList<Station>();
			if (key instanceof Call)
				for (Party p : ((Call) key).connected())
					if (p.station != s)
						others.add(p.station);
			if (others.isEmpty())
				s.phone.display("");
			else {
				s.displayIndex = (s.displayIndex + 1) % others.size();
				s.phone.display(line(others.get(s.displayIndex)));
			}
		} else if (button == BTN_LINE) {
			if (!s.offhook)
				hook(s, true);
		} else
			throw new IllegalStateException("no button " + button);
		update();
	}

	private String dialledNumber(Station s) {
		String d = s.dialled.toString().replace("#", "");
		if (!s.soDialling && fac != null && d.startsWith(fac))
			return d.substring(fac.length());
		return d;
	}

	private boolean isStationNumber(String n) {
		return n.matches("[0-9]+") && (in(stationRanges, n) || in(portRanges, n));
	}

	/** the digits dialled so far make the number: a call, or with the SO button or FAC a service observe */
	private void dialled(Station s) {
		String d = s.dialled.toString().replace("#", "");
		boolean so = s.soDialling || (fac != null && !fac.isEmpty() && d.startsWith(fac));
		String number = dialledNumber(s);
		s.dialling = s.soDialling = false;
		if (so) {
			Station t = station(number);
			if (t == null || t == s || t.kind == OUTSIDE) {
				s.phone.lamp(BTN_SO, GREEN, BROKEN_FLUTTER);
				return;
			}
			s.observing = t.number;
			s.phone.lamp(BTN_SO, GREEN, STEADY);
			s.phone.display(String.format("a=%-17.17s%-19.19sso", t.number, t.name));
		} else if (station(number) != null && station(number) != s && !busyForCall(station(number)))
			call(s, number);
		update();
	}

	// --- media ---------------------------------------------------------------------------

	/** what a soft phone hears: DIALTONE, a call (its own or the observed station's), or null */
	private Object mediaKey(Station s) {
		if (s.phone == null)
			return null;
		if (s.dialling)
			return DIALTONE;
		Call c = s.call();
		if (c == null && s.observing != null) {
			c = stations.get(s.observing).call();
			if (c != null && c.party(stations.get(s.observing)).state != CONNECTED)
				c = null;
		} else if (c != null && c.party(s).state != CONNECTED)
			c = null;
		return (c != null && c.connected().size() >= 2) ? c : null;
	}

	/** starts and stops the soft phones' media after a change; a change of what is heard stops it first */
	void update() {
		for (final Station s : stations.values()) {
			if (s.phone == null)
				continue;
			Object key = mediaKey(s);
			if (key == s.mediaKey)
				continue;
			s.displayIndex = -1;
			boolean wasOn = s.mediaKey != null && !s.mediaPending;
			if (wasOn)
				s.phone.media(false);
			s.mediaKey = key;
			s.mediaPending = false;
			if (key == null)
				continue;
			if (!wasOn)
				s.phone.media(true);
			else {
				// a stop and a start close together would race in the client
				s.mediaPending = true;
				timer.schedule(() -> {
					synchronized (CallModel.this) {
						if (s.mediaPending && s.mediaKey != null && s.phone != null) {
							s.mediaPending = false;
							s.phone.media(true);
						}
					}
				}, 300, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Fills out with what the soft phone s hears at sample times t..t+out.length (8000 a second):
	 * the sum of the sound sources of the others in its call, or the dial tone.
	 */
	public void hear(Station s, long t, int[] out) {
		List<Station> sources = new ArrayList<Station>();
		synchronized (this) {
			Object key = s.mediaKey;
			if (key == DIALTONE) {
				for (int i = 0; i < out.length; i++)
					out[i] = (int) (4000 * (Math.sin(2 * Math.PI * 350 * (t + i) / 8000) + Math.sin(2 * Math.PI * 440 * (t + i) / 8000)));
				return;
			}
			if (key instanceof Call)
				for (Party p : ((Call) key).connected())
					if (p.station != s)
						sources.add(p.station);
		}
		for (Station o : sources) {
			Phone ph = o.phone;
			if (ph != null)
				ph.source(t, out);
			else if (o.tone > 0)
				for (int i = 0; i < out.length; i++)
					out[i] += (int) (6000 * Math.sin(2 * Math.PI * o.tone * (t + i) / 8000));
		}
	}

	/** GetCallInformation: the call the soft phone is in or observes, as name/value pairs; null if none */
	public synchronized String[] callInformation(Station s) {
		Call c = s.call();
		String rec;
		if (c != null)
			rec = c.party(s).by;
		else if (s.observing != null && (c = stations.get(s.observing).call()) != null)
			rec = s.observing;
		else
			return null;
		Station r = station(rec);
		return new String[] { "recordingExtension", rec, "recordingExtensionName", r == null ? null : r.name,
				"agentLoginID", r == null ? null : r.agentId, "agentName", r == null ? null : r.agentName,
				"incoming", "" + !rec.equals(c.originator), "universalCallID", "" + c.ucid,
				"vdnExtension", c.vdn, "vdnName", c.vdnName };
	}
}
