/*
 * A single background thread keeps a set of CMAPI server connections in step with the URLs
 * configured on the system switch, and keeps one connected server active. Every twentieth pass of
 * its one-second loop it rebuilds the URL-keyed map, reusing existing server objects, shutting
 * down dropped ones and refreshing credentials. Each pass then picks an active server, favouring
 * the last one chosen. If none is active for longer than the connect timeout, it reports the
 * system as not viable. The lock guards the map for the selection and status methods, which other
 * threads reach through getInstance.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Switch;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.CMAPIServer;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.WatchedThread;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class CMAPITicklerThread extends WatchedThread {
	private static Logger log = Logger.getLogger(CMAPITicklerThread.class);
	private static final String CMAPI_NAME = "CMAPI/AESvcs";
	public static final String CMAPI_DOWN = "alarms.cmapi.down";
	public static final String CMAPI_UP = "alarms.cmapi.up";
	/**
	 * Created lazily by the synchronized getInstance; with the private constructor, all callers
	 * share this one object.
	 */
	private static CMAPITicklerThread theInstance = null;
	
	private CMAPIServer activecmapi = null;
	private CMAPIServer preferred = null;
	/**
	 * Time in milliseconds when the active server was lost; the timeout checks in run measure from
	 * it, and setActive sets it to 0 when switching to a server other than the preferred one.
	 */
	private volatile long lastfailure = 0;
	private final Object lock = new Object();
	private LinkedHashMap<String, CMAPIServer> cmapiservers = new LinkedHashMap<String, CMAPIServer>();
	
	public static synchronized CMAPITicklerThread getInstance() {
		if (theInstance == null) {
			theInstance = new CMAPITicklerThread();
		}
		return theInstance;
	}
	
	private CMAPITicklerThread() {
	}

	public CMAPIServer getActivecmapi() {
		return activecmapi;
	}

	public void run() {
		log.info("CMAPITicklerThread started");
    	SystemBean sys = SystemBean.getInstance();
    	Switch cm = sys.getSysSwitch();
    	long ticks = 0;
    	lastfailure = System.currentTimeMillis();
		while (!isExitRequested()) {
        	try {
        		Thread.sleep(1000);
        	} catch (InterruptedException ie) {
            }
        	if (sys.getRecorder() == null) {
        		continue;
        	}
        	long now = System.currentTimeMillis();
        	// Passes are only counted once a recorder exists, so the first counted pass (tick 0)
        	// reloads the configuration at once, then every 20 passes, about twenty seconds apart.
        	if (ticks++ % 20 == 0) {
        		String[] cmapiurls = cm.getAllCMAPIs();
        		LinkedHashMap<String, CMAPIServer> newmap = new LinkedHashMap<String, CMAPIServer>();
        		if (cmapiurls == null || cmapiurls.length == 0) {
        			if (isCMAPIImportant()) {
        				Alarms.addFiltered(3, 
        						"alarms.url.nourl" + CMAPI_NAME, "alarms.url.nourl", CMAPI_NAME, null);
        			}
        			log.debug("no url is set");
        		} else {
        			Alarms.clearFiltered("alarms.url.nourl" + CMAPI_NAME, null, null, null);
        			// Keep any that we already had, as this preserves any connectivity
        			// data in each CMAPIServer object.
        			synchronized (lock) {
        				// A URL already in the old map keeps its existing object. A new URL gets a
        				// fresh server, which becomes preferred only if nothing is preferred yet.
        				for (String url : cmapiurls) {
        					CMAPIServer cmapiserver = cmapiservers.get(url);
        					if (cmapiserver == null) {
        						// make a new one
        						cmapiserver = new CMAPIServer(url, cm.getCMAPIUsername(), cm.getCMAPIPassword());
        						if (preferred == null) {
        							preferred = cmapiserver;
        						}
        					}
        					newmap.put(url, cmapiserver);
        				}
        			}
        			// now shutdown the entries not wanted
        			if (cmapiservers != null) {
	        			// Losing the active server here starts the failure clock, so run's
	        			// connect-timeout check measures from this moment.
	        			for (String url : cmapiservers.keySet()) {
	        				if (newmap.get(url) != null) {
	        					continue;
	        				}
	        				CMAPIServer unwanted = cmapiservers.get(url);
	        				if (unwanted == activecmapi) {
	        					setActive(null);
	        					lastfailure = now;
	        				}
	        				if (unwanted == preferred) {
	        					preferred = null;
	        				}
	        				unwanted.shutdown();
	        			}
        			}        			
        			cmapiservers = newmap;
        			for (String url : cmapiservers.keySet()) {
        				cmapiservers.get(url).setCredentials(cm.getCMAPIUsername(), cm.getCMAPIPassword());
        			}
        		}
        	}
			// If we lost our active one, was it just a glitch, or should we give up being viable?
        	if (activecmapi == null) {
				// If we've been away a long time, we're no longer viable.
        		if ((now - lastfailure) > getConnTimeMS()) {
    				preferred = null;
    				sys.setViable(16, false);
        		}
       			// setActive ignores a candidate that is not connected, so activecmapi stays null
       			// until some server connects.
       			setActive(preferred != null ? preferred : getAnyOne());
        		continue;
			}
			// With the default stability timeout of 300 seconds, a disconnect within 300000 ms of
			// lastfailure hops to another connected server. Otherwise the active server is dropped
			// and the clock restarts. Since a switch to a new server sets lastfailure to 0, that
			// server's first disconnect always drops rather than hops.
			if (!activecmapi.isConnected()) {
				// Still within the stability window: try another one
				if ((now - lastfailure) < getStabilityTimeMS()) {
					setActive(getAnyOneBut(activecmapi));
	        		if (activecmapi == null) {
	        			lastfailure = now;
	        		}
					continue;
				}
				setActive(null);
				lastfailure = now;
			}
		}
		if (activecmapi != null) {
			activecmapi.shutdown();
		}		
		log.info("CMAPITicklerThread exiting");
	}

	/**
	 * Proactively drops the active CMAPI session, if any.
	 */
	public void bounceCMAPI() {
		if (activecmapi != null) {
			log.info("Dropping CMAPI session proactively");
			activecmapi.bounceSession();
		}
	}

	/**
	 * A non-null candidate that is not connected leaves activecmapi unchanged. An accepted one
	 * becomes preferred and reports the system viable again.
	 */
	private void setActive(CMAPIServer theone) {
		if (theone != null) {
			if (theone.isConnected()) {
				activecmapi = theone;
				if (preferred != theone) {
					lastfailure = 0;
				}
				preferred = theone;
				theone.goActive();
				SystemBean.getInstance().setViable(16, true);
			}
		} else {
			activecmapi = null;
		}
	}

	private CMAPIServer getAnyOne() {
		return getAnyOneBut(null);
	}

	/**
	 * Returns the first connected server in configured URL order, other than the one given, or
	 * null when none qualifies.
	 */
	private CMAPIServer getAnyOneBut(CMAPIServer notthisone) {
		synchronized (lock) {
			for (String url : cmapiservers.keySet()) {
				CMAPIServer cmapiserver = cmapiservers.get(url);
				if (cmapiserver != notthisone && cmapiserver.isConnected()) {
					return cmapiserver;
				}
			}
		}
		return null;
	}
	
	/**
	 * The property is in seconds; the default 60 gives 60000 ms.
	 */
	private int getConnTimeMS() {
		return 1000 * CSCMProperties.getInt("cmapi.connecttimeout", 60);
	}
	
	private int getStabilityTimeMS() {
		return 1000 * CSCMProperties.getInt("cmapi.stabilitytimeout", 300);		
	}

	/**
	 * The CMAPI is not important if this is a replay server with no stations in its replay pool.
	 */
	public boolean isCMAPIImportant() {
		return !SystemBean.getInstance().getLicense().isReplayServer() ||
				SystemBean.getInstance().getRecorder().getPortPools().get("replay").getStnPool().size() > 0;
	}
	
	/**
	 * Status is 2 for the active server, 1 for one that is connected but idle, and 0 otherwise,
	 * listed in configured URL order.
	 */
	public LinkStatus[] getLinks() {
		synchronized (lock) {
			ArrayList<LinkStatus> links = new ArrayList<LinkStatus>();
			for (String url : cmapiservers.keySet()) {
				int status;
				CMAPIServer cmapiserver = cmapiservers.get(url);
				if (cmapiserver == activecmapi) {
					status = 2;
				} else if (cmapiserver.isConnected()) {
					status = 1;
				} else {
					status = 0;
				}
				LinkStatus link = new LinkStatus(url, status, "DMCC");
				links.add(link);
			}
			return links.toArray(new LinkStatus[links.size()]);
		}
	}
}
