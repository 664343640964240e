/*
 * Keeps a link to an external contact-management service over HTTP GET requests and turns
 * telephony events into that service's agent, session and contact events. A singleton watched
 * thread loops, pinging when responses have gone quiet and raising alarms when the first response
 * never comes or responses stop. Any HTTP 200 marks the link up, and on the down-to-up change it
 * asks for keep-alive, sends a session reset and asks the telephony thread to refresh agent
 * states. Agent logon, connect, disconnect and recording events are routed by device number to
 * per-device agent-state objects in a shared map guarded by its own monitor. Every request is
 * built as an inner job and queued on a shared job pool, whose workers send it, update link state
 * and, for contact-id queries, store the returned GUID on the recording.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.jtapi.CallDetailSnapshot;
import com.velvorix.cscm.jtapi.DirectoryLookup;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.jtapi.RemoteSSCPort;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.QueuedJobThreadPool;
import com.velvorix.threads.WatchedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class EQConnectThread extends WatchedThread {
	
	private static Logger log = Logger.getLogger(EQConnectThread.class);
	
	/**
	 * Alarm reason keys; the connect and exception keys are also joined with the URL to form the
	 * filter key passed to Alarms.addFiltered.
	 */
	public static final String EQCONNECT_FAIL="eqconnect.reason.connecttimeout";
	public static final String EQINACTIVITY_FAIL="eqconnect.reason.inactivitytimeout";
	public static final String EQCONNECT_OK="eqconnect.reason.linkok";
	public static final String EQCONNECT_EXCEPTION="eqconnect.reason.ioexception";
	
	/**
	 * Sent as the "interface" parameter of each request.
	 */
	public static final String IADAPTER="IAdapterManagement";
	public static final String IAGENT="IAgentManagement";
	public static final String ISESSION="ISessionManagement";
	public static final String ICONTACT="IContactManagement";
	
	/**
	 * Values sent as the Contact.cti.call.direction attribute.
	 */
	public static final String DIRN_INTERNAL="Internal";
	public static final String DIRN_INBOUND="Inbound";
	public static final String DIRN_OUTBOUND="Outbound";
	
	public static final String AVAYA_SYSTEM="Avaya";
	
	/**
	 * Marker searched for in a QueryContactID response; the GUID is the text after it up to the
	 * next '}'.
	 */
	private static final String GUID_PREFIX="QueriedContactId:{";
	public static final int GUID_PREFIX_LENGTH=GUID_PREFIX.length();
	
	
	private static EQConnectThread theinstance=null;
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static EQConnectThread getInstance() {
		if (theinstance==null) {
			theinstance=new EQConnectThread();
		}
		return theinstance;
	}

	/** Used only when running standalone as test code */
	public String urloverride=null;
	/**
	 * Switches the request path to the test servlet and logs link-up instead of raising the
	 * link-ok alarm.
	 */
	public boolean localtest=false;
	
	/**
	 * Keyed by device number, not agent id; every access here is synchronized on the map itself.
	 */
	protected final HashMap<String, EQCAgentState> agentstates = new HashMap<String, EQCAgentState>();
	/**
	 * One client shared by every job, whichever pool worker runs it.
	 */
	private HttpClient httpclient = new HttpClient();
	
	/**
	 * Time in ms of the last HTTP 200; 0 means none since the thread started or since the URL was
	 * last absent.
	 */
	long lastgood=0;
	boolean linkup=false;
	
	/**
	 * The heartbeat reads the depth of this queue to decide whether to ping.
	 */
	private final QueuedJobThreadPool eqconnectq=new QueuedJobThreadPool("queue.name.eqconnect", 1000, 5, 1);

	private EQConnectThread() {
	}
	
	public void run() {
		log.info("eQConnectThread started");
		long lastRun=0;
		long startedat=System.currentTimeMillis();
		try {
			while (!isExitRequested()) {
				// Wakes every second but only does work once per heartbeat interval; with the
				// default 2 s this means every second wake-up.
				if (System.currentTimeMillis()-lastRun<getHeartbeatIntervalms()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException i) {
					}
					continue;
				}
				
				lastRun=System.currentTimeMillis();
				// With no URL configured the link state is cleared and the connect timer restarts,
				// so the connect timeout counts from when a URL is first seen.
				if (getURL()==null) {
					startedat=System.currentTimeMillis();
					linkup=false;
					lastgood=0;
					continue;
				}
								
				// Pings after a fifth of the inactivity timeout without a good response; with the
				// default 10 s that is 2 s of silence, giving several pings before the inactivity
				// alarm.
				if (System.currentTimeMillis()-lastgood > getInactivityTimeoutms()/5) {
					heartbeat();
				}
				
				// While no response has ever arrived, the connect alarm is raised on every pass
				// once the timeout (default 120 s) is exceeded.
				if (lastgood==0) {
					if (System.currentTimeMillis()-startedat > getConnectTimeoutms()) {
						Alarms.addFiltered(3, EQCONNECT_FAIL+getURL(), EQCONNECT_FAIL, getURL(), null);
					}
				}
				// The inactivity alarm fires once per drop, because linkup is cleared; the next
				// good response then raises the link-ok alarm and re-initialises.
				if (linkup) {
					if (System.currentTimeMillis()-lastgood>getInactivityTimeoutms()) {
						Alarms.generateAlarm(EQINACTIVITY_FAIL, 3, getURL(), null);
						linkup=false;
					}
				}
			}
		} catch (Exception e) {
			log.error("eQConnect thread failed", e);
		}
		log.info("eQConnect Thread ending");
	}

	public boolean isLinkUp() {
		return linkup;
	}
	
	/**
	 * Called on pool worker threads for each HTTP 200 response, whatever the request was.
	 */
	protected void gotGoodResponse(byte[] response) {
		lastgood=System.currentTimeMillis();
		if (!linkup && lastgood!=0) {
			if (localtest) {
				log.info("Link up");
			} else {
				Alarms.generateAlarm(EQCONNECT_OK, 0, getURL(), null);
			}
		}
		// Re-initialisation only happens on the down-to-up change; linkup is set only after these
		// jobs are queued.
		if (!linkup) {
			// link was down, so restart keep-alive, reset the session and resend agent states
			startKeepAlive();
			sendReset();
			JTAPIThread.getInstance().refreshAgentStates();
		}
		linkup=true;
	}

	private void startKeepAlive() {
		new EQCJob(IADAPTER, "SetAsKeepAlive").commit();
	}
	
	/**
	 * Replaces any earlier state for the device without shutting it down; the constructor sends
	 * the logon event if the link is up.
	 */
	public void onAgentLogOn(String agent, String device) {
		EQCAgentState agentstate = new EQCAgentState(agent, device);
		synchronized(agentstates) {
			agentstates.put(device, agentstate);
		}
	}
	
	/**
	 * The state is removed under the map lock but shut down outside it; shutdown closes any open
	 * session and sends a logoff.
	 */
	public void onAgentLogOff(String agent, String device) {
		EQCAgentState agentstate=null;
		synchronized(agentstates) {
			agentstate = agentstates.remove(device);
		}
		if (agentstate!=null) {
			agentstate.shutdown();
		} else {
			log.warn("No EQCAgentState for device="+device);
		}
	}
	
	/**
	 * Largest time part of a ucid seen so far, shared by all devices.
	 */
	private static long latestucid=0;
	public void onConnect(String device, String ucid) {
		log.debug("onConnect. Device="+device+" ucid="+ucid);
		
		// Ignore stale call info by comparing the time part of the ucid with the latest seen
		try {
			// Characters from index 10 on are read as seconds; for "1000001234567890" that gives
			// 567890. If latest is 567890 and t is 560000, (7890)/3600 gives 2 hrs, which is not
			// over the default 2, so the event proceeds. A parse failure is only logged and the
			// event still proceeds.
			String utcpart=ucid.substring(10);
			long t=Long.parseLong(utcpart);
			if (t>latestucid) {
				latestucid=t;
			} else {
				long hrs=(latestucid-t)/3600;
				// A stale event is dropped; jtapi.suppressstale picks a warning log instead of a
				// level-2 alarm.
				if (hrs>CSCMProperties.getInt("jtapi.stalehrs", 2)) {
					if (CSCMProperties.getBoolean("jtapi.suppressstale", false)) {
						log.warn("Stale Call info. UCID "+ucid+ " is > "+hrs+" hrs old.");
					} else {
						Alarms.generateAlarm("Stale Call info. UCID {0} is > {1} hrs old.",
								2, ucid, Long.toString(hrs));
					}
					return;
				}
			}						
		} catch (Exception e) {
			log.error("Exception checking ucid", e);
		}
		
		EQCAgentState agentstate = null;
		synchronized (agentstates) {
			agentstate = agentstates.get(device);
		}
		
		if (agentstate==null) {
			// With eqc.noagents, a recorded device with no logon gets a synthetic agent whose
			// agent id is the device number.
			if (CSCMProperties.getBoolean("eqc.noagents", false)) {
				if (JTAPIThread.getInstance().isRecorded(device, device)) {
					log.debug("Spoofing agent logon");
					onAgentLogOn(device, device);
					synchronized (agentstates) {
						agentstate = agentstates.get(device);
					}
				}
			}
		}
		
		if (agentstate!=null) {
			agentstate.onConnected(ucid);
		} else {
			log.debug("Connection not to an agent. Device="+device);
		}
	}
	
	public void onDisconnect(String device, String ucid) {
		log.debug("onDisconnect. Device="+device+" ucid="+ucid);
		EQCAgentState agentstate = null;
		synchronized (agentstates) {
			agentstate = agentstates.get(device);
		}
		if (agentstate!=null) {
			agentstate.onDisconnected(ucid);
		} else {
			log.debug("Disconnection not an agent. Device="+device);
		}
	}
	
	
	/**
	 * Ignored while the link is down. The call counts as internal only if every party number is
	 * internal, so an empty party list counts as internal; every party with agent state then gets
	 * the event, so both agents on an agent-to-agent call are told.
	 */
	public void onRecordingStarted(CallDetailSnapshot snap, long inum) {
		log.debug("onRecordingStarted.");
		if (!linkup) {
			return;
		}
		ArrayList<RecordingParty> parties = snap.getParties();
		boolean internal = true;
		for (RecordingParty pty : parties) {
			if (!DirectoryLookup.getInstance().isInternal(pty.getNumber())) {
				internal = false;
				break;
			}
		}
		for (RecordingParty pty : parties) {
			log.debug("Testing "+pty.getNumber());
			EQCAgentState agentstate = null;
			synchronized (agentstates) {
				agentstate = agentstates.get(pty.getNumber());
			}
			if (agentstate!=null) {
				agentstate.onRecordingStarted(snap, inum, internal);
			}
		}
	}
	
	/**
	 * Sends a session stop for each agent in session but leaves its session state, so later
	 * connects join the same session; eqc.externalstopbreaks (default true) turns this off.
	 */
	public void onUnifyStop(RecordingParty[] pts) {
		log.debug("onUnifyStop");
		if (CSCMProperties.getBoolean("eqc.externalstopbreaks", true)) {
			for (RecordingParty pty : pts) {
				String device = pty.getNumber();
				log.debug("Testing party with device = "+device);
				EQCAgentState agentstate = null;
				synchronized (agentstates) {
					agentstate = agentstates.get(device);
				}
				if (agentstate!=null) {
					agentstate.onUnifyStop();
				} else {
					log.debug("Connection not to an agent. Device="+device);
				}
			}
		}
	}
	
	/**
	 * The guid is wrapped in braces, and each map entry becomes a Contact.-prefixed key/value pair
	 * in the map's iteration order.
	 */
	public void sendUDFs(String guid, HashMap<String,String> udfs) {
		if (!linkup) {
			return;
		}
		EQCJob job = new EQCJob(ICONTACT, "deliverevent");
		job.addParam("contactevent", "DataEvent");
		job.addParam("contactid", "{"+guid+"}");
		job.addParam("agent.systemDevice", CSCMProperties.getInstance().getProperty("eqconnect.agentdevice", "Avaya"));
		job.addSystemDevice();

		for (String key : udfs.keySet()) {
			job.addKeyValuePair("Contact."+key, udfs.get(key));
		}
		job.commit();
	}
	
	private void sendReset() {
		EQCJob job = new EQCJob(ISESSION, "DeliverEvent");
		job.addParam("sessionEvent", "Reset"); //$NON-NLS-1$
		job.addParam("device.device", "Unused Device");
		job.addSystemDevice();
		job.commit();
	}
	
	/**
	 * Skipped while any job is waiting, since that job's own response will also update lastgood.
	 */
	private synchronized void heartbeat() {
		if (eqconnectq.getJobsOnQueue()==0) {
			new EQCJob(IADAPTER, "ping").commit();
		}
	}
	
	/**
	 * Properties are in seconds and are converted to ms, looked up on each call.
	 */
	private long getHeartbeatIntervalms() {
		return 1000*CSCMProperties.getInt("eqconnect.heartbeatinterval", 2);
	}
	
	private long getConnectTimeoutms() {
		return 1000*CSCMProperties.getInt("eqconnect.connecttimeout", 120);
	}
	
	private long getInactivityTimeoutms() {
		return 1000*CSCMProperties.getInt("eqconnect.inactivitytimeout", 10);
	}
	
	public String getURL() {
		String base = urloverride==null?SystemBean.getInstance().getEQConnect():urloverride;
		// Appends the default port when there is no colon: "host" becomes "host:3020", while
		// "host:8080" is unchanged; null stays null.
		if (base!=null && base.indexOf(':')==-1) {
			return base+":3020";
		}
		return base;
	}
	
	/**
	 * Runs under the map lock so every agent state sees the change; each state switches its main
	 * and current ids separately.
	 */
	public void onCallIDChanged(String origucid, String newucid) {
		log.debug("onCallIDChanged from "+origucid+" to "+newucid);
		synchronized (agentstates) {
			for (String device : agentstates.keySet()) {
				agentstates.get(device).onCallIDChanged(origucid, newucid);
			}
		}
	}
	
	private class EQCJob implements Runnable {
		private String eqcif;
		private String eqcmethod;
		
		private StringBuffer sb = new StringBuffer("http://");
		/**
		 * Nonzero only for a contact-id query, whose response GUID is stored on this recording.
		 */
		private long inum=0;
		
		public EQCJob(String eqcif, String eqcmethod) {
			this.eqcif=eqcif;
			this.eqcmethod=eqcmethod;
			sb.append(getURL());
			sb.append(localtest?"/servlet/test?":"/servlet/eQC6?");
			addParam("interface", eqcif);
			addParam("method", eqcmethod);
		}
		
		public void setInum(long inum) {
			this.inum=inum;
		}
		
		/**
		 * Each pair adds two parameters in order, so several pairs repeat the same parameter
		 * names.
		 */
		private void addKeyValuePair(String key, String value) {
			addParam("attribute.key", key);
			addParam("attribute.value", value);
		}
		
		/**
		 * Values are URL-encoded as UTF-8 but names are appended raw; a null value leaves an empty
		 * "name=".
		 */
		private void addParam(String paramname, String paramvalue) {
			sb.append("&");
			sb.append(paramname);
			sb.append("=");
			try {
				if (paramvalue!=null) {
					sb.append(URLEncoder.encode(paramvalue, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		private void addSystemDevice() {
			addParam("device.systemDevice", CSCMProperties.getInstance().getProperty("eqconnect.systemdevice","Avaya"));
		}
		
		/**
		 * The job runs later on a pool thread, which reads sb then, so every parameter must be
		 * added before commit.
		 */
		public void commit() {
			synchronized (eqconnectq) {
				log.debug("Queuing: "+sb.toString());
				eqconnectq.spawn(eqcif+"-"+eqcmethod, this);
			}
		}
		
		public void run() {
			GetMethod method = new GetMethod(sb.toString());
			try {
				// Redirects are not followed, so only a direct 200 counts as a good response;
				// non-200 bodies are still searched for a GUID.
				method.setFollowRedirects(false);
				int resp = httpclient.executeMethod(method);
				log.debug("Response Code: "+resp);
				byte[] response=method.getResponseBody();
				if (resp==HttpStatus.SC_OK) {
					gotGoodResponse(response);
				}
				
				if (inum!=0 && response!=null) {
					String rsp = new String(response);
					// When the prefix is absent the start is set to -1, and a missing '}' gives
					// -1 as the end; either way substring throws StringIndexOutOfBoundsException,
					// which is read below as "no GUID given".
					int guidprefixpos = rsp.indexOf(GUID_PREFIX);
					int guidstartpos = guidprefixpos<0 ? -1 : guidprefixpos+GUID_PREFIX_LENGTH;
					int guidendpos = rsp.indexOf('}', guidstartpos);
					try {
						String guid = rsp.substring(guidstartpos, guidendpos);
						// The recording is looked up locally first, then in the remote port's
						// cache.
						Recording rec = Recording.getRec(inum);
						if (rec==null) {
							rec = RemoteSSCPort.getRemoteRec(inum);
							log.debug("No recording known for inum. Found in slave GUID cache? "+(rec==null?"NO":"YES"));
						}
						if (rec!=null) {
							rec.setGUID(guid, true);
						} else {
							log.error("Cannot find details of recording "+inum);
						}
					} catch (java.lang.StringIndexOutOfBoundsException e) {
						log.warn("No GUID given for "+inum+". Agent not configured in QM?");
					} catch (Exception e) {
						log.error("Exception setting guid on "+inum, e);
					}
					
				}
				
			} catch (IOException ioe) {
				log.error("IOException sending "+sb.toString(), ioe);
				// The filter key includes the exception class and URL; the link state is left
				// alone, so the run loop raises the inactivity alarm if failures continue.
				Alarms.addFiltered(3, EQCONNECT_EXCEPTION+ioe.getClass().getName()+getURL(), EQCONNECT_EXCEPTION, getURL(), ioe.getMessage());
			} finally {
				method.releaseConnection();
			}
		}
		
		void processResponse(byte[] response) {
			
		}
	}
	
	
	
	/**
	 * A session runs from the first connect until its main call ends with no other call active:
	 * mainucid is the session's call, currentucid the latest call, and toldeqc records whether the
	 * Connected event was sent.
	 */
	private class EQCAgentState {
		private String agentid;
		private String device;
		/**
		 * Fixed at construction, so later changes to recording status do not affect this state.
		 */
		boolean telleqc;

		boolean insession = false;
		boolean toldeqc = false;
		
		String mainucid;
		String currentucid;
		
		public EQCAgentState(String agentid, String device) {
			this.agentid=agentid;
			this.device=device;
			// With eqc.ignoreunrecorded (default true), agents on unrecorded devices send nothing.
			if (CSCMProperties.getBoolean("eqc.ignoreunrecorded", true)) {
				telleqc=JTAPIThread.getInstance().isRecorded(agentid, device);
			} else {
				telleqc=true;
			}
			// The logon event is sent only if the link is up at this moment; otherwise it is
			// skipped.
			onAgentChange(true);
		}

		public void onCallIDChanged(String olducid, String newucid) {
			if (mainucid!=null && mainucid.equals(olducid)) {
				log.debug("Agent "+agentid+" switching mainucid");
				mainucid=newucid;
			}
			if (currentucid!=null && currentucid.equals(olducid)) {
				log.debug("Agent "+agentid+" switching currentucid");
				currentucid=newucid;				
			}
			
		}
		
		/**
		 * The first connect opens the session; later connects while in session only move
		 * currentucid.
		 */
		public void onConnected(String ucid) {
			synchronized (this) {
				log.debug("onConnected "+agentid+" to "+ucid+"(mainucid="+mainucid+", currentucid="+currentucid+")");
				if (!insession) {
					insession=true;
					toldeqc=false;
					mainucid=ucid; // start of session
				}
				currentucid=ucid; // start of call
			}
		}
		
		public void onUnifyStop() {
			synchronized (this) {
				log.debug("onUnifyStop");
				if (insession) {
					sendstop();
				}
			}
		}
		
		public void onRecordingStarted(CallDetailSnapshot snap, final long inum, boolean internal) {
			synchronized (this) {
				if (!telleqc) {
					return;
				}
				
				EQCJob job;
				// Connected is sent once per session, on its first recorded call; every recording
				// then sends a DataEvent with its inum.
				if (insession && !toldeqc) {
					job = new EQCJob(ISESSION, "deliverevent");
					job.addParam("sessionevent", "Connected");
					
					StringBuffer otherparty = new StringBuffer();
					ArrayList<RecordingParty> parties = snap.getParties();
					
					RecordingParty otherpty=null;
					// Takes the last party whose number differs from this device; for parties
					// [device, A, B] that is B.
					for (RecordingParty pty : parties) {
						if (!pty.getNumber().equals(device)) {
							otherpty=pty;
						}
					}
					
					if (otherpty!=null) {
					
						// The text is the name-number, then a space and the agent name-number if
						// present; it is trimmed when sent.
						otherparty.append(otherpty.getNameNumber());
						String agentNameNumber = otherpty.getAgentNameNumber();
						if (agentNameNumber!=null && agentNameNumber.length()>0) {
							otherparty.append(' ');
							otherparty.append(agentNameNumber);
						}
					}
					job.addParam("device.device", device);
					job.addSystemDevice();
					
					boolean incoming = snap.isIncoming();
					// Internal takes precedence over the incoming flag.
					job.addKeyValuePair("Contact.cti.call.direction", internal?DIRN_INTERNAL:(incoming?DIRN_INBOUND:DIRN_OUTBOUND));
					job.addKeyValuePair("Contact.cti.skill", snap.getSkill());
					if (incoming) {
						job.addKeyValuePair("Contact.cti.ANI", otherparty.toString().trim());
						String serviceNumber = snap.getVdnnumber();
						job.addKeyValuePair("Contact.cti.DNIS", serviceNumber==null?"":serviceNumber);
					} else {
						job.addKeyValuePair("Contact.cti.numberDialed", otherparty.toString().trim());
					}
					
					
					job.commit();
					toldeqc = true;
				}
				
				job = new EQCJob(ICONTACT, "deliverevent");
				job.addParam("contactevent", "DataEvent");
				job.addParam("device.device", device);
				job.addSystemDevice();
				job.addParam("agent.agent", agentid);
				job.addParam("agent.systemDevice", CSCMProperties.getInstance().getProperty("eqconnect.agentdevice",
						"Avaya"));
				
				job.addKeyValuePair("Contact.ContactStore.INUM_VOICE", Long.toString(inum));
				
				job.commit();
				
				
				// query the contact GUID so it can be stored on the recording
				if (CSCMProperties.getBoolean("eqc.getGUID", true)) {
					// The response is parsed in EQCJob.run because inum is set.
					EQCJob job1 = new EQCJob(ICONTACT, "QueryContactID");
					job1.setInum(inum);
					job1.addParam("device.device", device);
					job1.addSystemDevice();
					
					job1.commit();
				}
			}
		}
		
		
		
		public void onDisconnected(String ucid) {
			synchronized (this) {
				log.debug("onDisconnected "+agentid+" from "+ucid+"(mainucid="+mainucid+", currentucid="+currentucid+")");
				// With main X and current Y, disconnecting X moves main to Y and the session
				// continues, while disconnecting Y then stops it. If the current call ends first
				// it is cleared, and a later disconnect of main stops the session.
				if (mainucid!=null && ucid.equals(mainucid)) {
					// stopped session
					if (currentucid!=null && !ucid.equals(currentucid)) {
						// carry on session on other call
						mainucid=currentucid;
					} else {
						// stop session
						stopsession();
					}
				} else {
					if (currentucid!=null && ucid.equals(currentucid)) {
						currentucid=null;
					}
				}
			}
		}
		
		/**
		 * Logon and logoff are sent only while the link is up and telleqc is set.
		 */
		private void onAgentChange(boolean logon) {
			if (!linkup) {
				return;
			}
			if (telleqc) {
				EQCJob job = new EQCJob(IAGENT, "deliverevent");
				job.addParam("agentevent", logon?"AgentLogon":"AgentLogoff");
				job.addParam("agent.agent", agentid);
				job.addParam("agent.systemDevice", CSCMProperties.getInstance().getProperty("eqconnect.agentdevice",
						"Avaya"));
				job.addParam("device.device", device);
				job.addSystemDevice();
				job.commit();
			}
		}
		
		/**
		 * Closes the open session before the logoff so the Disconnected event goes first.
		 */
		public void shutdown() {
			synchronized (this) {
				if (insession) {
					stopsession();
				}
				onAgentChange(false);
			}
		}
	
		private void stopsession() {
			synchronized (this) {
				sendstop();
	
				mainucid=null;
				currentucid=null;
				insession=false;
			}
		}
		
		/**
		 * Disconnected is sent only if Connected was, and toldeqc is cleared so a later stop does
		 * not resend it. With the link down it returns early and toldeqc stays set.
		 */
		private void sendstop() {
			synchronized (this) {
				if (!linkup) {
					return;
				}
				if (toldeqc) {
					EQCJob job = new EQCJob(ISESSION, "deliverevent");
					job.addParam("agent.agent", agentid);
					job.addParam("agent.systemDevice", CSCMProperties.getInstance().getProperty("eqconnect.agentdevice",
							"Avaya"));
					job.addParam("device.device", device);
					job.addSystemDevice();
					job.addParam("sessionevent", "Disconnected");
					job.commit();
					toldeqc=false;
				}
			}
		}
		
	}	
	
	/**
	 * Standalone driver: starts the thread against the override address, waits for the link, then
	 * repeatedly simulates logons, calls, recordings and disconnects.
	 */
	public static void main(String[] args) {
		String AGENT_1="2117";
		String AGENT_2="3333";
		String AGENT_3="2003";
		String AGENT_1_NAME="Agent 1, Alex Example";
		String AGENT_2_NAME="Agent 2, Sam Sample";
		String AGENT_3_NAME="Agent 3";
		String STN_1="2523";
		String STN_2="9999";
		String STN_3="3003";
		String STN_1_NAME="Station 1";
		String STN_2_NAME="Station 2";
		String STN_3_NAME="Station 3";
		long baseINum=800001000000001L;
		
		BasicConfigurator.configure();
		JTAPIThread jtapi = JTAPIThread.getInstance();
		
		EQConnectThread eqc = EQConnectThread.getInstance();
		eqc.urloverride="10.10.65.176";
		Thread thread = new Thread(eqc, "EQC");
		thread.setDaemon(true);
		thread.start();
		
		while (!eqc.isLinkUp()) {
			log.debug("Waiting for link to come up");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException i) {
			}
		}
		
		while (true) {
			try {
				jtapi.agentLoggedIn(AGENT_1, STN_1, null, null);
				Thread.sleep(1000);
				
				
				eqc.onConnect(STN_1, "1000001234567890");
				
				CallDetailSnapshot snap = new CallDetailSnapshot(null, "1", "vdnname1", "", true);
				RecordingParty p1 = new RecordingParty(STN_1, STN_1_NAME);
				p1.setAgentId(AGENT_1);
				p1.setAgentName(AGENT_1_NAME);
				snap.addParty(p1);
				snap.addParty(new RecordingParty("07700900123", ""));
				Recording rec = Recording.getNewRec(baseINum);
				rec.addUnifyData("<spare1>test1</spare1><spare3>more test</spare3>");
								
				eqc.onRecordingStarted(snap, baseINum++);
				
				
				Thread.sleep(5000);
				
				rec.addUnifyData("<spare4>test4</spare1><spare1>new 1</spare3>");
				
				Thread.sleep(5000);

				// A second call while the first session is open becomes currentucid, and its
				// recording does not resend Connected.
				eqc.onConnect(STN_1, "1000001234567891");

				CallDetailSnapshot snap2 = new CallDetailSnapshot(null, null, null, "<spare4>test4</spare4><spare5>test5</spare5>", false);
				snap2.addParty(p1);
				snap2.addParty(new RecordingParty("907700900123", ""));
				eqc.onRecordingStarted(snap2, baseINum++);
				
				Thread.sleep(7000);
				// Disconnecting the current, non-main call only clears currentucid.
				eqc.onDisconnect(STN_1, "1000001234567891");


				eqc.onConnect(STN_1, "1000001234567892");

				CallDetailSnapshot snap3 = new CallDetailSnapshot(null, "123", "vdnname123", "<spare1>test1</spare1>", false);
				snap3.addParty(p1);
				snap3.addParty(new RecordingParty("1590", ""));
				eqc.onRecordingStarted(snap3, baseINum++);

				Thread.sleep(7000);
				eqc.onDisconnect(STN_1, "1000001234567892");

				
				
				// Main call ending with no current call stops the session and sends Disconnected.
				eqc.onDisconnect(STN_1, "1000001234567890");
			
				Thread.sleep(3000);
				
				jtapi.agentLoggedIn(AGENT_1, STN_1, null, null);
				jtapi.agentLoggedIn(AGENT_2, STN_2, null, null);
				snap = new CallDetailSnapshot(null, null, null, null, false);
				p1 = new RecordingParty(STN_1, STN_1_NAME);
				p1.setAgentId(AGENT_1);
				p1.setAgentName(AGENT_1_NAME);
				snap.addParty(p1);
				p1 = new RecordingParty(STN_2, STN_2_NAME);
				p1.setAgentId(AGENT_2);
				p1.setAgentName(AGENT_2_NAME);
				snap.addParty(p1);

				eqc.onRecordingStarted(snap, baseINum++);
				Thread.sleep(5000);
				jtapi.agentLoggedOff(AGENT_1, STN_1);
				Thread.sleep(10000);
				jtapi.agentLoggedIn(AGENT_1, STN_2, null, null);
				Thread.sleep(10000);
				jtapi.agentLoggedIn(AGENT_2, STN_2, null, null);
				Thread.sleep(10000);
				jtapi.agentLoggedIn(AGENT_2, STN_3, null, null);				
				

				Thread.sleep(10000);
			} catch (InterruptedException i) {
				
			}
			log.debug("waiting");
		}
		
		
	}
	
}
