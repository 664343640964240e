/*
 * Watches one VDN address as both address and call observer, and tells a VdnTracker which VDN each
 * call's UCID passed through. Call events are handled on JTAPIThread's queue, not in the callback.
 * When address observation ends, or shutdown is called, both observer registrations are removed
 * and the tracker is told the VDN lost its observer.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentV5Call;

import javax.telephony.AddressObserver;
import javax.telephony.CallObserver;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.events.AddrEv;
import javax.telephony.events.AddrObservationEndedEv;
import javax.telephony.events.CallEv;

import org.apache.log4j.Logger;

public class PassiveVdnObserver
		extends Observer
		implements AddressObserver, CallObserver {
	private static Logger log = Logger.getLogger(PassiveVdnObserver.class);

	private VdnTracker tracker;
	private LucentAddress vdn;

	public PassiveVdnObserver(LucentAddress address, VdnTracker tracker)
			throws ResourceUnavailableException, MethodNotSupportedException {
		super("Passive vdn " + address.getName(), address, null);
		this.tracker = tracker;
		this.vdn = address;
		// Both registrations happen in the constructor, so an exception from either one means the
		// object is never returned to the caller.
		getAddress().addObserver(this);
		getAddress().addCallObserver(this);
		log.debug("Created PassiveVdnObserver for " + address.getName());
	}

	public void shutdown() {
		log.debug("Shutdown PassiveVdnObserver for " + getName());
		// Each removal has its own try, so a failure in one still lets the other removal and the
		// tracker notice run.
		try {
			getAddress().removeCallObserver(this);
		} catch (Exception localException) {
		}
		try {
			getAddress().removeObserver(this);
		} catch (Exception localException1) {
		}
		super.shutdown();
		this.tracker.lostObserver(this.vdn.getName());
	}

	public synchronized void callChangedEvent(CallEv[] eventList) {
		// Events that arrive while JTAPIThread is dying are dropped without being queued.
		if (JTAPIThread.isDying()) {
			return;
		}
		JTAPIThread.getInstance().queueEvents("Passivevdn callChangedEvent", new Runnable() {
			public void run() {
				String lastucid = "";
				for (CallEv aEventList : eventList) {
					LucentV5Call call = (LucentV5Call) aEventList.getCall();
					if (call != null) {
						String ucid = call.getUCID();
						// Only compares with the previous event, so UCIDs A, A, B, A lead to three
						// setVdn calls: A, B, and A again.
						if (!(ucid.equals(lastucid))) {
							PassiveVdnObserver.this.tracker.setVdn(ucid, PassiveVdnObserver.this.vdn);
						}
						lastucid = ucid;
					} else {
						PassiveVdnObserver.log.warn("callChangedEvent with null call! On "
								+ PassiveVdnObserver.this.vdn.getName());
					}
				}
			}
		});
	}

	public void addressChangedEvent(AddrEv[] addrEvs) {
		log.debug("Address changed on " + getName() + " got " + addrEvs.length + " events");
		// shutdown runs once for each AddrObservationEndedEv in the batch.
		for (AddrEv ev : addrEvs)
			if ((ev instanceof AddrObservationEndedEv))
				shutdown();
	}
}
