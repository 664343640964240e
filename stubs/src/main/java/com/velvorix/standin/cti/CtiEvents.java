package com.velvorix.standin.cti;

import java.util.Arrays;
import java.util.List;

import javax.telephony.Address;
import javax.telephony.AddressObserver;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.callcenter.Agent;
import javax.telephony.callcenter.events.ACDAddrLoggedOffEv;
import javax.telephony.callcenter.events.ACDAddrLoggedOnEv;
import javax.telephony.events.AddrEv;
import javax.telephony.events.AddrObservationEndedEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnAlertingEv;
import javax.telephony.events.ConnConnectedEv;
import javax.telephony.events.ConnDisconnectedEv;
import javax.telephony.events.Ev;
import javax.telephony.events.ProvEv;

/**
 * Stand-in for the events of the TSAPI JTAPI implementation (see CtiProvider), by JTAPI event id:
 * provider 111 in service, 112 observation ended, 113 out of service, 114 shut down; address 100
 * observation ended; call 102 invalid, 103 observation ended, 317 trunk valid; connection 104
 * alerting, 105 connected, 107 disconnected, 210 network reached; agent logged on and off.
 */
class CtiEvents {
	/** gives each observer its event list */
	static void deliver(List<Object[]> told) {
		for (Object[] t : told) {
			Object[] evs = (Object[]) t[1];
			try {
				if (evs[0] instanceof ProvEv)
					((ProviderObserver) t[0]).providerChangedEvent(Arrays.copyOf(evs, evs.length, ProvEv[].class));
				else if (evs[0] instanceof CallEv)
					((CallObserver) t[0]).callChangedEvent(Arrays.copyOf(evs, evs.length, CallEv[].class));
				else
					((AddressObserver) t[0]).addressChangedEvent(Arrays.copyOf(evs, evs.length, AddrEv[].class));
			} catch (RuntimeException e) {
				System.out.println("CTI observer " + t[0] + " threw " + e);
			}
		}
	}

	abstract static class Event implements Ev {
		private final int id, cause;
		private final Object observed;

		Event(int id, int cause, Object observed) {
			this.id = id;
			this.cause = cause;
			this.observed = observed;
		}

		public int getID() {
			return id;
		}

		public int getCause() {
			return cause;
		}

		/**
		 * JTAPI events carry a meta code grouping related events; here every event gives 0 and
		 * never starts a new meta event, so observers cannot rely on meta grouping.
		 */
		public int getMetaCode() {
			return 0;
		}

		public Object getObserved() {
			return observed;
		}

		public boolean isNewMetaEvent() {
			return false;
		}

		public String toString() {
			return getClass().getSimpleName() + " " + id + " on " + observed;
		}
	}

	static class ProvEvent extends Event implements ProvEv {
		ProvEvent(int id, int cause, CtiProvider provider) {
			super(id, cause, provider);
		}
	}

	static class CallEvent extends Event implements CallEv {
		CallEvent(int id, CtiCall call) {
			super(id, 0, call);
		}

		public Call getCall() {
			return (Call) getObserved();
		}
	}

	/**
	 * One class serves alerting, connected and disconnected events, so every ConnEvent passes
	 * instanceof for all three interfaces, unlike JTAPI implementations with one class per event;
	 * only getID tells which change it reports.
	 */
	static class ConnEvent extends CallEvent implements ConnAlertingEv, ConnConnectedEv, ConnDisconnectedEv {
		private final Connection connection;

		ConnEvent(int id, Connection connection) {
			super(id, (CtiCall) connection.getCall());
			this.connection = connection;
		}

		public Connection getConnection() {
			return connection;
		}

		public String toString() {
			return super.toString() + ", " + connection;
		}
	}

	static class AddrEvent extends Event implements AddrObservationEndedEv {
		AddrEvent(int id, CtiAddress address) {
			super(id, 0, address);
		}

		public Address getAddress() {
			return (Address) getObserved();
		}
	}

	abstract static class AgentEvent extends Event implements AddrEv {
		private final CtiAddress.CtiAgent agent;

		AgentEvent(int id, CtiAddress skill, CtiAddress.CtiAgent agent) {
			super(id, 0, skill);
			this.agent = agent;
		}

		public Address getAddress() {
			return (Address) getObserved();
		}

		public Agent getAgent() {
			return agent;
		}

		public Address getAgentAddress() {
			return agent.station;
		}

		public Terminal getAgentTerminal() {
			return agent.getAgentTerminal();
		}
	}

	static class LoggedOn extends AgentEvent implements ACDAddrLoggedOnEv {
		LoggedOn(CtiAddress skill, CtiAddress.CtiAgent agent) {
			super(302, skill, agent);
		}
	}

	static class LoggedOff extends AgentEvent implements ACDAddrLoggedOffEv {
		LoggedOff(CtiAddress skill, CtiAddress.CtiAgent agent) {
			super(301, skill, agent);
		}
	}
}
