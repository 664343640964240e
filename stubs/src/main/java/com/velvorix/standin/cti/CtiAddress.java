package com.velvorix.standin.cti;

import com.avaya.jtapi.tsapi.LucentAddress;

import java.util.ArrayList;
import java.util.List;

import javax.telephony.AddressObserver;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.Terminal;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcenter.ACDManagerAddress;
import javax.telephony.callcenter.Agent;
import javax.telephony.events.AddrEv;
import javax.telephony.events.CallEv;

/**
 * Stand-in for the addresses of the TSAPI JTAPI implementation (see CtiProvider): a number of the
 * switch stand-in, of a kind the link gives (station, port, outside, vdn, skill, agent, none).
 * Stations, soft-phone ports and agent IDs have a terminal; skill groups are ACD addresses with
 * their logged-on agents, VDNs ACD manager addresses; the other kinds have no terminal.
 */
public class CtiAddress implements LucentAddress {
	final CtiProvider provider;
	final String name;
	final String kind;
	private final Terminal[] terminals;
	final List<AddressObserver> observers = new ArrayList<AddressObserver>();
	final List<CallObserver> callObservers = new ArrayList<CallObserver>();

	static CtiAddress make(CtiProvider provider, String name, String kind) {
		return kind.equals("skill") ? new Skill(provider, name, kind) : kind.equals("vdn") ? new Vdn(provider, name, kind)
				: new CtiAddress(provider, name, kind);
	}

	CtiAddress(CtiProvider provider, String name, String kind) {
		this.provider = provider;
		this.name = name;
		this.kind = kind;
		terminals = kind.equals("station") || kind.equals("port") || kind.equals("agent") ? new Terminal[] { new CtiTerminal(name) } : null;
	}

	boolean isInternal() {
		return terminals != null;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return kind + " " + name;
	}

	/** asked of the switch each time; null if it has none or the link is down */
	public String getDirectoryName() {
		try {
			String n = provider.request("address", name)[1];
			return n.isEmpty() ? null : n;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public Terminal[] getTerminals() {
		return terminals;
	}

	public Connection[] getConnections() {
		List<Connection> l = new ArrayList<Connection>();
		synchronized (provider) {
			for (CtiCall c : provider.callsAt(this))
				l.add(c.connection(this));
		}
		return l.isEmpty() ? null : l.toArray(new Connection[l.size()]);
	}

	public void addObserver(AddressObserver observer) {
		synchronized (provider) {
			observers.add(observer);
		}
	}

	/** the observer is told that its observation ended */
	public void removeObserver(AddressObserver observer) {
		synchronized (provider) {
			if (!observers.remove(observer))
				return;
		}
		List<Object[]> told = new ArrayList<Object[]>();
		told.add(new Object[] { observer, new AddrEv[] { new CtiEvents.AddrEvent(100, this) } });
		provider.tell(told);
	}

	/** the observer observes every call at this address from now on, and is told of those in progress */
	public void addCallObserver(CallObserver observer) {
		List<Object[]> told = new ArrayList<Object[]>();
		synchronized (provider) {
			callObservers.add(observer);
			for (CtiCall c : provider.callsAt(this)) {
				c.observe(observer, name);
				told.add(new Object[] { observer, c.snapshot() });
			}
		}
		provider.tell(told);
	}

	/** the observer leaves the calls it observed through this address only, told that observation ended */
	public void removeCallObserver(CallObserver observer) {
		List<Object[]> told = new ArrayList<Object[]>();
		synchronized (provider) {
			if (!callObservers.remove(observer))
				return;
			for (CtiCall c : provider.calls.values())
				if (c.unobserve(observer, name))
					told.add(new Object[] { observer, new CallEv[] { new CtiEvents.CallEvent(103, c) } });
		}
		provider.tell(told);
	}

	/** the link is gone: every observer is told that its observation ended */
	List<Object[]> endObservation() {
		List<Object[]> told = new ArrayList<Object[]>();
		for (AddressObserver o : observers)
			told.add(new Object[] { o, new AddrEv[] { new CtiEvents.AddrEvent(100, this) } });
		observers.clear();
		callObservers.clear();
		return told;
	}

	/** an agent logged on or off this skill group: the events for its observers */
	List<Object[]> agentEvent(boolean on, CtiAgent agent) {
		List<Object[]> told = new ArrayList<Object[]>();
		for (AddressObserver o : observers)
			told.add(new Object[] { o, new AddrEv[] { on ? new CtiEvents.LoggedOn(this, agent) : new CtiEvents.LoggedOff(this, agent) } });
		return told;
	}

	/** An ACD skill group. */
	static class Skill extends CtiAddress implements ACDAddress {
		Skill(CtiProvider provider, String name, String kind) {
			super(provider, name, kind);
		}

		/** asked of the switch; null if nobody is logged on */
		public Agent[] getLoggedOnAgents() {
			List<Agent> l = new ArrayList<Agent>();
			for (String a : provider.request("agents", name))
				if (!a.isEmpty())
					l.add(new CtiAgent(a.substring(0, a.indexOf(':')), provider.address(a.substring(a.indexOf(':') + 1), "station")));
			return l.isEmpty() ? null : l.toArray(new Agent[l.size()]);
		}
	}

	/** A VDN. */
	static class Vdn extends CtiAddress implements ACDManagerAddress {
		Vdn(CtiProvider provider, String name, String kind) {
			super(provider, name, kind);
		}
	}

	/** The terminal of a station or soft phone. */
	static class CtiTerminal implements Terminal {
		private final String name;

		CtiTerminal(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return "terminal " + name;
		}
	}

	/** An agent logged on at a station. */
	static class CtiAgent implements Agent {
		private final String id;
		final CtiAddress station;

		CtiAgent(String id, CtiAddress station) {
			this.id = id;
			this.station = station;
		}

		public String getAgentID() {
			return id;
		}

		public Terminal getAgentTerminal() {
			return station.getTerminals() != null ? station.getTerminals()[0] : new CtiTerminal(station.getName());
		}

		public String toString() {
			return "agent " + id + " at " + station.getName();
		}
	}
}
