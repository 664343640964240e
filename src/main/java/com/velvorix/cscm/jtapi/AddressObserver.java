/*
 * Watches one station or VDN address and decides, call by call, whether a recording should start
 * and which CallObserver should get the call's events. The constructor registers the object as
 * both address observer and call observer on the address. callChangedEvent moves each event batch
 * onto JTAPIThread's queue and splits it into runs of consecutive events for the same call, and
 * each run goes through processCallEvList. Calls with a CallObserver in obsForCalls have their
 * runs forwarded to it. Calls that matched a party but got no recording are parked in
 * obsEndingCalls until their observation ends. The skill set and the station flag decide isNeeded.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentV5Call;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.calldetails.RecordingParty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.telephony.Connection;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcenter.ACDManagerAddress;
import javax.telephony.callcenter.CallCenterCallObserver;
import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.events.AddrEv;
import javax.telephony.events.AddrObservationEndedEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnAlertingEv;
import javax.telephony.events.ConnEv;

import org.apache.log4j.Logger;

/**
 * @see javax.telephony.AddressObserver
 * @see javax.telephony.callcontrol.CallControlCallObserver
 * 
 * AddressObservers are created internally only when the association with StationSets is required
 *
 * They have a link to their call observers, and check call events before handing them over
 * to their own call observers
 *
 * The are also used to track skill group names
 * 
 */
public class AddressObserver
	extends Observer
	implements javax.telephony.AddressObserver, CallControlCallObserver, CallCenterCallObserver
{
	private static Logger log = Logger.getLogger(AddressObserver.class);
	/**
	 * Names of skill groups this observer answers for; a call whose delivering ACD address has one
	 * of these names qualifies whatever party is on it.
	 */
	private final HashSet<String> skills = new HashSet<String>();
	private boolean stationwanted = true;
	private boolean isvdn = false;
	/**
	 * Calls this observer has given up on: their event runs are dropped until a run carries event
	 * 103, which takes the call out of this set.
	 */
	private HashSet<LucentV5Call> obsEndingCalls = new HashSet<LucentV5Call>();
	/**
	 * The CallObserver chosen for each call by triggerRecording; later event runs for that call
	 * are forwarded to it instead of being evaluated again.
	 */
	private HashMap<LucentV5Call,CallObserver> obsForCalls = new HashMap<LucentV5Call,CallObserver>();
	/**
	 * Set while a run is scanned when this station is alerting and the range triggers on alert; it
	 * then lets any connection, in any state, start a recording.
	 */
	private boolean wantedonalert = false;
	/**
	 * Set before the observers are removed in shutdown, so the AddrObservationEndedEv that the
	 * removal causes is logged as expected instead of starting a second shutdown.
	 */
	private boolean shuttingdown = false;

	public AddressObserver(String name, LucentAddress address, ConfStnRange rng)
	throws ResourceUnavailableException, MethodNotSupportedException
	{
		super(name, address, rng);
		// For a VDN, every connection of every call qualifies in processCallEvList, whatever its
		// party or state.
		isvdn = address instanceof ACDManagerAddress;
		getAddress().addObserver(this);
		getAddress().addCallObserver(this);

		log.debug("Created AddressObserver for "+name+" as part of "+(rng == null ? "NULL_RNG" : rng.getName()));
	}

	public void addSkill(String skill)
	{
		synchronized (this.skills) {
			this.skills.add(skill);
		}
	}
	public void removeSkill(String skill)
	{
		synchronized (this.skills) {
			this.skills.remove(skill);
		}
	}

	/**
	 * Joins the skills with a space after each one, e.g. {"a","b"} gives "a b " in set order; an
	 * empty set gives "".
	 */
	public String getSkills()
	{
		StringBuffer sb = new StringBuffer();

		Iterator<String> iter = this.skills.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append(" ");
		}

		return sb.toString();
	}

	/**
	 * False only when the station is not wanted and no skill is held, e.g. after
	 * setStationWanted(false) on an observer with no skills.
	 */
	public boolean isNeeded()
	{
		return this.stationwanted || this.skills.size() > 0;
	}

	public void setStationWanted(boolean wanted)
	{
		this.stationwanted = wanted;
	}

	public boolean isRawWanted()
	{
		return this.stationwanted;
	}

	@Override
	public void shutdown()
	{
		this.shuttingdown = true;
		log.debug("Shutdown AddressObserver for "+getName()+ " as part of "+(getRng() == null ? "NULL_RNG" : getRng().getName()));
		// Removal failures are only logged so that super.shutdown and the report to JTAPIThread
		// still run.
		try {
			getAddress().removeCallObserver(this);
			getAddress().removeObserver(this);
		} catch (Exception e) {
			log.warn("Failed to remove observers on shutdown: " + e.getMessage());
		}

		super.shutdown();

		JTAPIThread.getInstance().lostObserver(getName(), getAddress().getName(), getRng());
	}


	/**
	 * Note: CallObservers are not created here but in processCallEvList
	 * This is so we can abandon processing if none of the parties are of interest
	 *
	 * @see javax.telephony.callcontrol.CallControlCallObserver#callChangedEvent(javax.telephony.callcontrol.events.CallControlCallEv[])
	 */
	public void callChangedEvent(final CallEv[] eventList)
	{
		// if there are not going to be any calls to play with, don't get called back!
		if (JTAPIThread.isDying()) return;

		if (eventList == null) {
			log.error("NULL eventList!");
			return;
		}

		// The batch is processed later on JTAPIThread's queue, not on the JTAPI callback thread;
		// any exception inside is caught and logged there.
		JTAPIThread.getInstance().queueEvents("AddObs callChangedEv", new Runnable() {
		@Override
		public void run()
		{
		try {
			log.debug("Processing " + (eventList == null ? "NULL_EVENTLIST" : Integer.toString(eventList.length))
					  + " Call changed events on AddressObserver for "
					  + getName()
					  + " watching "
					  + (getAddress() == null ? "NULL_ADDRESS" : getAddress().getName())
					  + " as part of " + (getRng() == null ? "NULL_RNG" : getRng().getName()));

			ArrayList<CallEv> list = null;
			LucentV5Call currentCall = null;

			// Splits the batch into runs per call: events A1,A2,B1,A3 give runs [A1,A2], [B1] and
			// [A3], so call A is evaluated twice. Events that are null or have no call are
			// skipped.
			for (int i = 0 ; i < eventList.length ; i++) {
				CallEv ev = eventList[i];
				if (ev == null) {
					log.warn("Null event!");
					continue;
				}
				// Logging is guarded on its own because the JTAPI getters can throw; the event is
				// still grouped afterwards.
				try {
					log.debug("AddressObserver event:" + i + ": " + "Eventid=" + ev.getID() + " " + ev.toString());
					if (ev instanceof ConnEv) {
						log.debug("Event associated with conn to "  + ((ConnEv)ev).getConnection().getAddress().getName());
					}
				} catch (Exception e) {
					log.error("JTAPI threw " + e.getMessage());
				}

				LucentV5Call call = (LucentV5Call)ev.getCall();
				if (call == null) {
					log.warn("Null call!");
					continue;
				}

				// On the first event currentCall is null, so processCallEvList gets a null list
				// and returns at once.
				if (! call.equals(currentCall)) {
					processCallEvList(list, currentCall);
					list = new ArrayList<CallEv>();
					currentCall = call;
				}

				list.add(ev);
			}

			// Flushes the last run, which the loop never hands over itself.
			processCallEvList(list, currentCall);

		} catch (Exception e) {
			log.error("Exception thrown in callChangedEvent: " + e.getMessage() + " class:" + e.getClass().getName(), e);
		}
		}
		});

	}

	/**
	 * Handles one run of events for one call: drops it for a parked call, forwards it to an
	 * existing CallObserver, or else scans the call's connections to decide whether a recording
	 * should start.
	 */
	private void processCallEvList(ArrayList<CallEv> list, LucentV5Call call)
	{
		if (list == null)	return;

		if (obsEndingCalls.contains(call)) {
			Iterator<CallEv> it = list.iterator();
			while (it.hasNext()) {
				CallEv ev = it.next();
				// 103: call observation ended
				if (ev.getID() == 103) {
					obsEndingCalls.remove(call);
					return;
				}
			}
			return;
		}

		// Looked up before the 103 scan, so a run that ends observation is still forwarded to its
		// observer at the end even though the map entry is removed.
		CallObserver obs = obsForCalls.get(call);

		// find any ended events
		boolean wasnttracked = false;
		Iterator<CallEv> it = list.iterator();
		while (it.hasNext()) {
			CallEv ev = it.next();
			if (ev.getID() == 103) {
				if (obs != null) {
					obs.setEndRcvd();
				} else {
					wasnttracked = true;
				}
				obsForCalls.remove(call);
			}
		}

		if (wasnttracked)  {
			log.info("UCID: " + call.getUCID() + " did not trigger any recording rule. Observation ended at " + getName() + ".");
		}

		if (obs == null) {
			// we don't yet have one, therefore we need to decide on one.
			// Are any of the particpants of interest?
			wantedonalert = false;
			// The scan can set wantedonalert, which then makes every connection below qualify.
			it = list.iterator();
			while (it.hasNext()) {
				CallEv ev = it.next();
				if (processEvent(ev)) break;
			}

			Connection [] conns = null;
			if (call != null && call.getObservers() != null) {
				// can only do this if call still existed!
				conns = call.getConnections();
			}
			
			log.debug(" events for " + getName() + " now " + (conns != null ? conns.length : 0) + " conns");

			if (conns != null) {
				// look for one of interest amongst the connections
				Object del = call.getDeliveringACDAddress();
				ACDAddress skillgroup= null;
				if ( ! (del instanceof LucentAddress) && del != null) {
					// unexpected type of delivering ACD address: report it
					try {
						log.warn("Delivering ACDAddress is a " + del.getClass().getCanonicalName() + " = " +
								del.toString() + (del instanceof ACDAddress ? " name= " + ((ACDAddress)del).getName() : ""));
					} catch (Exception e) {
						log.error("Exception reporting on ACDAddress", e);
					}
				}
				if (del instanceof ACDAddress) {
					skillgroup = (ACDAddress)del;
				}

				// When the delivering ACD address is missing or is not an ACDAddress, skill stays
				// null and only the station, alert and VDN tests can select a party.
				String skill = skillgroup == null ? null : skillgroup.getName();
				for (int i = 0 ; i < conns.length ; i++) {
					// for this one party
					Connection conn = conns[i];
					String party = conn.getAddress().getName();
					int partystate = conn.getState();

					// A party counts as this station if its address name equals the observer name,
					// the address name or the agent id logged on at that station.
					RecordingParty agent = JTAPIThread.getInstance().getAgentPartyByStation(party);

					String agentid = agent != null ? agent.getAgentId() : null;

					// connection states are numbered from 48
					log.debug("Party "+i + "=" + party + " in state " + CallObserver.connstates[partystate-48]+" Agentid="+agentid);

					// Both halves must hold. The party must be of interest (this station, a
					// tracked skill, alert trigger or VDN), and it must be in state 51 or 54
					// unless alert trigger or VDN applies. Example: this station in state 51
					// qualifies. The same station in another state qualifies only with
					// wantedonalert or isvdn.
					if (((stationwanted && (party.equals(getName()) || party.equals(getAddress().getName()) || party.equals(agentid)))
						|| skills.contains(skill) || wantedonalert || isvdn)
						&&
						(partystate == 51 || partystate == 54
						|| wantedonalert || isvdn))
					{
						// Only the first qualifying connection is used; the method returns after
						// triggerRecording whatever it gives back.
						obs = JTAPIThread.getInstance().triggerRecording(call, getName(), getAddress(), getRng());
						if (obs == null) {
							// we have not yet found a recordable call. Only then do we remove
							if (obsForCalls.get(call) == null) {
								if (call.getObservers() != null) {
									log.debug("AddressObserver " + getName() + " being removed from " + call.getUCID());
									call.removeObserver(this);
								} else {
									log.debug("Call has no observers left");
								}
								// Parked even when the call had no observers left, so any later
								// runs for it are ignored until event 103 arrives.
								this.obsEndingCalls.add(call);
							} else {
								log.debug("Can't remove as already forwarding this one");
							}
							return;
						} else {
							this.obsForCalls.put(call, obs);
							return;
						}
					}
				}
			}
			return;
		}

		// if here, we should have a well formed obs
		int len = list.size();
		log.debug("Forwarding " + len + " events to CallObserver");
		// Only reached when obs came from obsForCalls at the start of this run, so it covers calls
		// already being recorded.
		obs.callChangedEvent(list.toArray(new CallEv[len]));
	}
	/**
	 * Sets wantedonalert only when the station is wanted, the range triggers on alert, the event
	 * is 104 and the alerting address name equals this observer's name.
	 */
	private boolean processEvent(CallEv ev)
	{
		LucentV5Call call = (LucentV5Call)ev.getCall();
		if (call == null) {
			log.warn("No call associated with event. Can occur on removing addresses callObserver");
			return false;
		}

		if (getRng() == null) {
			log.warn("Null range on observer!");
			return false;
		}

		// 104: connection alerting
		if (stationwanted && getRng().isTriggerOnAlert() && ev.getID() == 104) {
			// The cast depends on event 104 always being a ConnAlertingEv.
			Connection connalerting = ((ConnAlertingEv)ev).getConnection();
			if (connalerting.getAddress().getName().equals(getName())) {
				log.debug("This address is alerting and I trigger on that");
				wantedonalert = true;
			}
		}
		
		return false;
	}

	public void addressChangedEvent(AddrEv[] addrEvs)
	{
		if (JTAPIThread.isDying()) return;

		log.debug("Address changed on " + getName() + " got " + addrEvs.length + " events");

		for (AddrEv ev: addrEvs) {
			// Observation that ends without shutdown having been called shuts this observer down,
			// which also reports the loss to JTAPIThread.
			if (ev instanceof AddrObservationEndedEv) {
				if (this.shuttingdown) {
					log.debug("Expect4ed shutdown");
				} else {
					log.warn("Unexpected shutdown");
					shutdown();
				}
			}
		}
	}
}
