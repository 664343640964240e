/*
 * An Observer placeholder that turns ripe 600000 ms after it is created; setRipe makes it ripe at
 * once by zeroing its creation time.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.admin.ConfStnRange;

public class NullObserver
		extends Observer {
	public static final long RETRY_TIME = 600000L;
	long createdat = System.currentTimeMillis();

	public NullObserver(String name, LucentAddress address, ConfStnRange rng) {
		super(name, address, rng);
	}

	public boolean isRipe() {
		return System.currentTimeMillis() - this.createdat > 600000L;
	}

	public void setRipe() {
		this.createdat = 0L;
	}
}
