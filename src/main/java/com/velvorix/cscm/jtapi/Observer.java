/*
 * Base type holding a name, a LucentAddress and an optional watched range, which may be null and
 * is then logged as NULL_.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.admin.ConfStnRange;

import org.apache.log4j.Logger;

public abstract class Observer {
	private static Logger log = Logger.getLogger(Observer.class);
	public static final String JTAPI_OBSERVER = "alarms.jtapi.observer";
	private String name;
	private LucentAddress address;
	private ConfStnRange rng;

	public Observer(String name, LucentAddress address, ConfStnRange rng) {
		log.debug("Creating Observer for " + name
				+ (rng != null ? new StringBuilder().append(" as part of watched range ").append(rng.getName())
						.toString() : " NULL_"));
		this.name = name;
		this.address = address;
		this.rng = rng;
	}

	/**
	 * Does nothing here; PassiveVdnObserver overrides it and still calls this version.
	 */
	public void shutdown() {
	}

	public String getName() {
		return this.name;
	}

	public ConfStnRange getRng() {
		return this.rng;
	}

	public LucentAddress getAddress() {
		return this.address;
	}
}
