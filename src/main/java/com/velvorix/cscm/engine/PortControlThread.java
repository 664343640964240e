/*
 * Socket thread bound to one port mode and URL; it is needed only while the port mode has
 * softphones, and its key joins mode key and URL.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.recording.PortMode;

public abstract class PortControlThread extends SocketThread {

	protected PortMode portmode;
	protected String url;
	
	public PortControlThread(PortMode portmode, String url) {
		this.portmode = portmode;
		this.url = url;
	}
	
	@Override
	public String getURL() {
		return url;
	}

	@Override
	protected boolean isNeeded() {
		return portmode.getSoftphones().size()>0;
	}

	@Override
	protected String getKey() {
		return portmode.getKey() + url;
	}
	
	@Override
	protected String getName() {
		return portmode.getShortNameToken();
	}
}
