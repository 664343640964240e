/*
 * Runs a socket pool for one named port mode: the pool is needed while the system is active, and
 * its URLs come from that mode's ".url" setting.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.Recorder;

public abstract class PortPoolController extends SocketPoolController {

	private String portmodename;
	private PortMode portmode = null;

	public PortPoolController(String portmodename) {
		super(portmodename);
		this.portmodename = portmodename;
	}

	@Override
	protected boolean isPoolNeeded() {
		return SystemBean.getInstance().isActive();
	}

	@Override
	protected SettingSemicolonList getURLList() {
		PortMode pm = getPortmode();
		if (pm == null)
			return null;
		Settings pmSettings = pm.getSettings();
		if (pmSettings != null)
			return (SettingSemicolonList)pmSettings.get(".url");
		else
			return null;
	}

	/**
	 * The lookup is cached only once it finds a value; while the recorder is missing, null is
	 * returned and the next call tries again.
	 */
	public PortMode getPortmode() {
		if (portmode != null)
			return portmode;
		Recorder rec = SystemBean.getInstance().getRecorder();
		if (rec == null)
			return null;
		portmode = rec.getPortPools().get(portmodename);
		return portmode;
	}
}
