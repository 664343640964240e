/*
 * Pushes configuration from the main server to one attached standby over the socket connection
 * inherited from ListenerThread. processHello records the standby's serial number, its active
 * state and whether it is the main standby, and registers it with PrimaryListener. poll then sends
 * one of three commands each time it is called: GOSTANDBY, GOACTIVE or PING. slowpoll sends a
 * single CONFIG line built from the license tokens, the switch station pool and every recorder
 * port pool in logical order. SystemBean.checkActive is called when the thread starts, after each
 * hello and when it ends, so the active state is reevaluated whenever the set of standbys can
 * change.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.LicToken;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Thread/code that pushes configuration changes from the main server
 * to standby servers attached.  Runs on the main server
 */

public class PrimaryThread extends ListenerThread {
	private static Logger log = Logger.getLogger(PrimaryThread.class);

	private boolean isstandbyactiveonconn = false;
	private boolean isstandbymain = false;

	private String serialnum;
	
	@Override
	public void run() {
		log.info("PrimaryThread starting");
		// Uses the standby.inactivitytimeout property, defaulting to 30, before the inherited loop
		// starts reading.
		sockethelper.setInactivityTimeout(CSCMProperties.getInt("standby.inactivitytimeout", 30));
		SystemBean.getInstance().checkActive();
		super.run();
		log.info("PrimaryThread ending");
		SystemBean.getInstance().checkActive();
	}
	
	@Override
	protected void processHello(String command) {
		super.processHello(command);

		// Needs at least six space-separated words: the fourth is taken as the serial number, the
		// fifth must equal ACTIVE (any case), and the sixth must be exactly MAIN. Shorter hellos
		// leave all three fields unchanged and register nothing.
		String[] parts = command.split(" ");
		if ( parts.length >= 6 ) {
			serialnum = parts[3];
			PrimaryListener.getInstance().addStandby(serialnum);
			isstandbyactiveonconn = parts[4].equalsIgnoreCase("ACTIVE");
			isstandbymain = parts[5].equals("MAIN");
			if ( isstandbymain )
				SystemBean.getInstance().setMainStandby();
		}
		
		SystemBean.getInstance().checkActive();
	}

	public boolean isStandbyActiveOnConn() {
		return isstandbyactiveonconn;
	}

	public boolean isIsstandbymain() {
		return isstandbymain;
	}

	public String getSerialnum() {
		return serialnum;
	}
	
	public void poll() {
		SystemBean sys = SystemBean.getInstance();
		// Because && binds tighter than ||, the standby is kept on standby if this server is
		// licensed as a standby, if it is active, or if distributed standbies are on, a main
		// standby is connected and this one is not it. Otherwise it is told to go active once the
		// listener has finished starting, and is only pinged while starting.
		if ( 
				sys.getLicense().isStandbyServer() ||
				sys.isActive() ||
				sys.getDistribStandbies() && 
				PrimaryListener.getInstance().isMainStandbyConnected() &&
				!isstandbymain ) {
			isstandbyactiveonconn = false;
			sockethelper.send("1 GOSTANDBY");
		} else if ( !PrimaryListener.getInstance().isStarting() ) {
			isstandbyactiveonconn = true;
			sockethelper.send("1 GOACTIVE");
		} else {
			sockethelper.send("1 PING");
		}
	}
	
	/**
	 * We send the licensing details and the station configuration. 
	 */
	public void slowpoll() {
		// Servers configured as standby.main never send configuration; otherwise CONFIG goes out
		// only while active and after the listener has finished starting.
		if ( CSCMProperties.getBoolean("standby.main", false) )
			return;

		if ( !SystemBean.getInstance().isActive() || PrimaryListener.getInstance().isStarting() )
			return;
		
		StnPool pool = SystemBean.getInstance().getSysSwitch().getUseStns();
		
		StringBuffer cmd = new StringBuffer("1 CONFIG ");
		setLicenseDetails(cmd);
		// The switch pool has no pool-level settings, so null is passed and setSettings adds
		// nothing for it.
		setPoolDetails(cmd, pool, null);
		PortPools ppools = SystemBean.getInstance().getRecorder().getPortPools();
		for ( int i=0; i<ppools.size(); i++ ) {
			PortMode pm = ppools.getLogicallyOrdered(i);
			setPoolDetails(cmd, pm.getStnPool(), pm.getSettings());
		}

		sockethelper.send(cmd.toString());
	}

	private void setLicenseDetails(StringBuffer cmd) {
		ArrayList<LicToken> tokens = SystemBean.getInstance().getLicense().getOrderedTokens();
		for ( LicToken token : tokens ) 
			cmd.append(SocketHelper.Parameter("TOKEN", Integer.toString(token.getValue())));
	}

	private void setPoolDetails(StringBuffer cmd, StnPool pool, Settings ss) {
		cmd.append(SocketHelper.Parameter("POOL", pool.getName()));
		setSettings(cmd, ss);
		// Each range adds STNS, a quoted COMMENT and that range's own VALUE entries, so the order
		// of parameters ties each setting to the pool or range just before it.
		for (StnRange rng : pool.stnRanges ) {
			cmd.append(SocketHelper.Parameter("STNS", rng.getName()));
			cmd.append(SocketHelper.QuoteDelimitedParameter("COMMENT", rng.getComment()));
			setSettings(cmd, rng.getSettings());
		}
	}

	private void setSettings(StringBuffer cmd, Settings ss) {
		if ( ss == null ) return;
		for ( Setting s : ss ) 
			cmd.append(SocketHelper.QuoteDelimitedParameter("VALUE", s.getDBString()));
	}
}
