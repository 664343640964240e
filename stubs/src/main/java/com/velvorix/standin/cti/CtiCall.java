package com.velvorix.standin.cti;

import com.avaya.jtapi.tsapi.LucentV5Call;
import com.avaya.jtapi.tsapi.OriginalCallInfo;
import com.avaya.jtapi.tsapi.TsapiInvalidPartyException;
import com.avaya.jtapi.tsapi.TsapiInvalidStateException;
import com.avaya.jtapi.tsapi.TsapiPlatformException;
import com.avaya.jtapi.tsapi.TsapiResourceUnavailableException;
import com.avaya.jtapi.tsapi.UserToUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcontrol.CallControlConnection;
import javax.telephony.callcontrol.CallControlTerminalConnection;
import javax.telephony.events.CallEv;

/**
 * Stand-in for a call of the TSAPI JTAPI implementation (see CtiProvider): the mirror of a call of
 * the switch stand-in, with a connection per party (external parties without terminal
 * connections), the call's VDN, skill group, called number and user-to-user information, and its
 * observers: those added to the call, and those of the addresses of its parties, which leave it
 * with their party. All its state is guarded by the provider.
 */
public class CtiCall implements LucentV5Call {
	/** the states of Connection, CallControlConnection, TerminalConnection, CallControlTerminalConnection */
	static final int IDLE = 48, INPROGRESS = 49, ALERTING = 50, CONNECTED = 51, DISCONNECTED = 52;
	static final int CC_ALERTING = 83, CC_NETWORK_REACHED = 86, CC_NETWORK_ALERTING = 87, CC_ESTABLISHED = 88, CC_DISCONNECTED = 89;
	static final int TC_ACTIVE = 65, TC_RINGING = 66, TC_DROPPED = 68, TCC_RINGING = 97, TCC_TALKING = 98, TCC_DROPPED = 102;

	private final CtiProvider provider;
	private final String ucid;
	private final Map<String, Conn> connections = new LinkedHashMap<String, Conn>();
	/** each observer with why it observes: "" added to the call, or the names of addresses */
	private final Map<CallObserver, Set<String>> observers = new LinkedHashMap<CallObserver, Set<String>>();
	private String originator, called, redirected, vdn, skill, uui;

	CtiCall(CtiProvider provider, String ucid) {
		this.provider = provider;
		this.ucid = ucid;
	}

	void details(String originator, String called, String redirected, String vdn, String skill, String uui) {
		this.originator = originator;
		this.called = called;
		this.redirected = redirected;
		this.vdn = vdn;
		this.skill = skill;
		this.uui = uui;
		provider.address(vdn, "vdn");
		provider.address(skill, "skill");
	}

	Conn connection(CtiAddress a) {
		return connections.get(a.name);
	}

	/** the observer observes the call, for the reason given */
	void observe(CallObserver o, String why) {
		Set<String> s = observers.get(o);
		if (s == null)
			observers.put(o, s = new HashSet<String>());
		s.add(why);
	}

	/** the observer no longer observes for that reason; true if it left the call */
	boolean unobserve(CallObserver o, String why) {
		Set<String> s = observers.get(o);
		if (s == null || !s.remove(why) || !s.isEmpty())
			return false;
		observers.remove(o);
		return true;
	}

	/** the observers that leave the call: all (why null), or those left with no other reason */
	List<CallObserver> unobserve(String why) {
		List<CallObserver> l = new ArrayList<CallObserver>();
		for (CallObserver o : new ArrayList<CallObserver>(observers.keySet()))
			if (why == null ? observers.remove(o) != null : unobserve(o, why))
				l.add(o);
		return l;
	}

	/** the events that tell a new observer the call as it is */
	CallEv[] snapshot() {
		List<CallEv> l = new ArrayList<CallEv>();
		for (Conn c : connections.values())
			l.add(new CtiEvents.ConnEvent(c.state == CONNECTED ? 105 : 104, c));
		return l.toArray(new CallEv[l.size()]);
	}

	/**
	 * A change at the switch: a party alerting, connected or dropped, or the call ended. The
	 * observers of a new party's address join the call; those of a dropped party's leave it,
	 * told that observation ended. The events for the observers.
	 */
	List<Object[]> change(String what, CtiAddress a) {
		List<CallEv> evs = new ArrayList<CallEv>();
		List<CallObserver> leaving = new ArrayList<CallObserver>();
		Conn c = a == null ? null : connections.get(a.name);
		switch (what) {
		case "alerting":
		case "connected":
			if (c == null)
				connections.put(a.name, c = new Conn(a));
			boolean outgoing = !a.isInternal() && provider.address(originator, null) != null && provider.address(originator, null).isInternal();
			if (what.equals("alerting")) {
				c.set(ALERTING, outgoing ? CC_NETWORK_ALERTING : CC_ALERTING, TC_RINGING, TCC_RINGING);
				if (outgoing) {
					// a trunk seized for a call out: network reached, trunk valid
					evs.add(new CtiEvents.ConnEvent(210, c));
					evs.add(new CtiEvents.CallEvent(317, this));
				}
				evs.add(new CtiEvents.ConnEvent(104, c));
			} else {
				c.set(CONNECTED, CC_ESTABLISHED, TC_ACTIVE, TCC_TALKING);
				evs.add(new CtiEvents.ConnEvent(105, c));
			}
			for (CallObserver o : a.callObservers)
				observe(o, a.name);
			break;
		case "dropped":
			if (c == null)
				return new ArrayList<Object[]>();
			connections.remove(a.name);
			c.set(DISCONNECTED, CC_DISCONNECTED, TC_DROPPED, TCC_DROPPED);
			evs.add(new CtiEvents.ConnEvent(107, c));
			leaving = unobserve(a.name);
			break;
		case "ended":
			for (Conn d : connections.values())
				d.set(DISCONNECTED, CC_DISCONNECTED, TC_DROPPED, TCC_DROPPED);
			connections.clear();
			evs.add(new CtiEvents.CallEvent(102, this));
			leaving = unobserve((String) null);
			break;
		}
		List<Object[]> told = new ArrayList<Object[]>();
		for (CallObserver o : observers.keySet())
			told.add(new Object[] { o, evs.toArray(new CallEv[evs.size()]) });
		evs.add(new CtiEvents.CallEvent(103, this));
		for (CallObserver o : leaving)
			told.add(new Object[] { o, evs.toArray(new CallEv[evs.size()]) });
		return told;
	}

	// --- LucentV5Call ----------------------------------------------------------------------

	public String getUCID() {
		return ucid;
	}

	public String toString() {
		return "call " + ucid;
	}

	public Connection[] getConnections() {
		synchronized (provider) {
			return connections.isEmpty() ? null : connections.values().toArray(new Connection[connections.size()]);
		}
	}

	/** null once nobody observes the call */
	public CallObserver[] getObservers() {
		synchronized (provider) {
			return observers.isEmpty() ? null : observers.keySet().toArray(new CallObserver[observers.size()]);
		}
	}

	public void addObserver(CallObserver observer) {
		synchronized (provider) {
			observe(observer, "");
		}
	}

	/** the observer leaves the call, told that observation ended */
	public void removeObserver(CallObserver observer) {
		synchronized (provider) {
			if (observers.remove(observer) == null)
				return;
		}
		List<Object[]> told = new ArrayList<Object[]>();
		told.add(new Object[] { observer, new CallEv[] { new CtiEvents.CallEvent(103, this) } });
		provider.tell(told);
	}

	/** single-step conference: the soft phone newParty joins the call at once (active is not told apart) */
	public Connection addParty(String newParty, boolean active)
			throws TsapiInvalidStateException, TsapiInvalidPartyException, TsapiResourceUnavailableException {
		String id;
		synchronized (provider) {
			id = null;
			for (Map.Entry<Integer, CtiCall> e : provider.calls.entrySet())
				if (e.getValue() == this)
					id = e.getKey().toString();
		}
		if (id == null)
			throw new TsapiInvalidStateException(2, 24, "no active call " + ucid);
		try {
			provider.request("addparty", id, newParty);
		} catch (TsapiPlatformException e) {
			String why = e.getMessage();
			if (why.startsWith("state:"))
				throw new TsapiInvalidStateException(2, 24, why);
			if (why.startsWith("party:"))
				throw new TsapiInvalidPartyException(why);
			throw new TsapiResourceUnavailableException(why);
		}
		synchronized (provider) {
			return connections.get(newParty);
		}
	}

	public ACDAddress getDeliveringACDAddress() {
		return (ACDAddress) provider.address(skill, null);
	}

	public Address getLastRedirectedAddress() {
		return provider.find(redirected);
	}

	public Address getCalledAddress() {
		return provider.find(called);
	}

	public UserToUserInfo getUserToUserInfo() {
		final String text = uui;
		return text == null || text.isEmpty() ? null : new UserToUserInfo() {
			public boolean isAscii() {
				return true;
			}

			public String getString() {
				return text;
			}
		};
	}

	public OriginalCallInfo getOriginalCallInfo() {
		final Address to = getCalledAddress();
		return to == null ? null : new OriginalCallInfo() {
			public Address getCalledDevice() {
				return to;
			}
		};
	}

	/** A party's connection; an internal one has a terminal connection. */
	class Conn implements CallControlConnection {
		final CtiAddress address;
		int state = IDLE, ccState;
		private final TermConn terminal;

		Conn(CtiAddress address) {
			this.address = address;
			terminal = address.isInternal() ? new TermConn() : null;
		}

		void set(int state, int ccState, int tState, int tccState) {
			this.state = state;
			this.ccState = ccState;
			if (terminal != null) {
				terminal.state = tState;
				terminal.ccState = tccState;
			}
		}

		public int getState() {
			synchronized (provider) {
				return state;
			}
		}

		public int getCallControlState() {
			synchronized (provider) {
				return ccState;
			}
		}

		public Call getCall() {
			return CtiCall.this;
		}

		public Address getAddress() {
			return address;
		}

		/** null for an external party */
		public TerminalConnection[] getTerminalConnections() {
			return terminal == null ? null : new TerminalConnection[] { terminal };
		}

		public String toString() {
			return "connection " + address.name + " " + state + "/" + ccState;
		}
	}

	/** The terminal connection of an internal party. */
	class TermConn implements CallControlTerminalConnection {
		int state, ccState;

		public int getState() {
			synchronized (provider) {
				return state;
			}
		}

		public int getCallControlState() {
			synchronized (provider) {
				return ccState;
			}
		}
	}
}
