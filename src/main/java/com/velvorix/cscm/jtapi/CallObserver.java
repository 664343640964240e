/*
 * Watches one telephony call through JTAPI call events and decides when to conference a recording
 * port into it, keeping track of which parties are actively talking. callChangedEvent queues each
 * batch on the JTAPIThread queue; the queued job rebuilds the active-party map through
 * isRecordable, reports connects and disconnects, and on the last event of the batch starts,
 * breaks or hangs up recording, after which checkWanted may shut the observer down. Port
 * acquisition runs on the shared establishq pool, whose delay backOff raises while another
 * controller seems to be recording and takeOver clears. Static state shared by all observers holds
 * sticky ports keyed by UCID and a bounded set of recently invalidated calls.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentV5Call;
import com.avaya.jtapi.tsapi.OriginalCallInfo;
import com.avaya.jtapi.tsapi.UserToUserInfo;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.SettingBoolean;
import com.velvorix.cscm.admin.SettingEnum;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.DelayedJobThreadPool;
import com.velvorix.threads.QueuedJobThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcenter.ACDManagerAddress;
import javax.telephony.callcenter.CallCenterCallObserver;
import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.callcontrol.CallControlConnection;
import javax.telephony.callcontrol.CallControlTerminalConnection;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnConnectedEv;
import javax.telephony.events.ConnDisconnectedEv;

import org.apache.log4j.Logger;

public class CallObserver extends Observer implements CallControlCallObserver, CallCenterCallObserver
{
	private static Logger log = Logger.getLogger(CallObserver.class);
	
	public static String[] connstates = {"IDLE", "INPROGRESS", "ALERTING", "CONNECTED", "DISCONNECTED", "FAILED", "UNKNOWN"};
	
	/**
	 * On a standby server establish jobs wait standby.sscdelay seconds (default 5, so 5000 ms);
	 * otherwise they run at once. backOff and takeOver change this delay while running.
	 */
	private static DelayedJobThreadPool establishq		= new DelayedJobThreadPool("queue.name.establishssc", SystemBean.getInstance().getLicense().isStandbyServer() ? (CSCMProperties.getLong("standby.sscdelay", 5) * 1000) : 0, 5);
	/**
	 * Port hangups wait jtapi.hangupdelayms milliseconds, 0 by default.
	 */
	private static DelayedJobThreadPool hangupq			= new DelayedJobThreadPool("queue.name.hangup", CSCMProperties.getInt("jtapi.hangupdelayms", 0), 5, 3, 5 * 1000);
	private static QueuedJobThreadPool removeq			= new QueuedJobThreadPool("queue.name.removeobs", 5000L, 1);
	
	/**
	 * A port listed here stays connected after recording stops, so a later establishCall for the
	 * same UCID re-acquires it instead of taking a free port. Every access synchronizes on the map
	 * itself.
	 */
	private static final HashMap<String, DumbSPOwner> stickyports		= new HashMap<String, DumbSPOwner>();		//keyed over UCID
	
	/**
	 * Calls that got event 102 in a batch, in insertion order so the oldest can be evicted.
	 * Disconnect reporting is skipped for calls found here.
	 */
	private static final LinkedHashSet<LucentV5Call> recentlyinvalid	= new LinkedHashSet<LucentV5Call>();

	/**
	 * Station names that caused this observer to exist; guarded by synchronizing on the set. They
	 * become snapshot owners and decide in checkWanted whether the call is still wanted.
	 */
	private final Set<String> triggeredBy = new LinkedHashSet<String>();
	/**
	 * Replaced by a new empty map at the start of every batch and refilled by isRecordable on the
	 * batch's last event.
	 */
	private LinkedHashMap<String, RecordingParty> currentparties	= new LinkedHashMap<String, RecordingParty>();		//active parties, keyed by number
	/**
	 * Holds the previous batch's map so a change in the set of party names can be detected while a
	 * port is attached.
	 */
	private HashMap<String, RecordingParty> prevactiveparties		= new HashMap<String, RecordingParty>();	//active parties from the previous batch of events

	/**
	 * Held for the whole of batch processing and during port acquisition in the establish job, so
	 * the two never interleave.
	 */
	private final Object partylock = new Object();
	private DumbSPOwner sscport = null;				//current recording port
	/**
	 * isRecordable compares a recorder port seen on the call against this, so a port this observer
	 * just released is not taken for another controller's.
	 */
	private DumbSPOwner prevport = null;			//port most recently disconnected from

	private String identifier = null;
	
	private LucentV5Call originalcall;		//original call - may become stale
	private LucentV5Call currentcall;			//current call - should be same as originalcall when still valid
	private boolean incoming = true;					//is inbound
	/**
	 * Copied from the range. When true the observer adds itself to the call, shutdown ignores
	 * refcount, and removal from the call is queued on removeq.
	 */
	private boolean toGrave;
	private String ucid;
	/**
	 * Raised once per addTriggeredParty and lowered on observation-ended events; shutdown returns
	 * early while it is positive, unless toGrave is set.
	 */
	private int refcount = 0;
	private int endsinq = 0;

	/**
	 * Set by shutdown before hanging up; from then on callChangedEvent drops every batch.
	 */
	private boolean dying = false;

	
	
	/**
	 * Matches by reference identity. If the same port sits under more than one UCID, one call
	 * removes only the last matching key met in the map's iteration.
	 */
	public static void removeStickyPort(DumbSPOwner port)
	{
		String removedone = null;
		
		synchronized(stickyports)
		{
			for (String ucid : stickyports.keySet())
			{
				if (port == stickyports.get(ucid))
				{
					removedone = ucid;
				}
			}
			
			if (removedone != null)
			{
				stickyports.remove(removedone);
			}
		}
	}

	/**
	 * Adds the port under the new UCID; the entry under the old UCID is left in place. Used when a
	 * batch shows that the call's UCID changed.
	 */
	public static void switchStickyPortUCIDs(String olducid, String newucid)
	{
		synchronized(stickyports)
		{
			DumbSPOwner sticky = stickyports.get(olducid);
	
			if (sticky != null)
			{
				log.debug("switching stickyport's ucid on port " + sticky.getNumber());
	
				stickyports.put(newucid, sticky);
			}
		}
	}

	/**
	 * Returns null when no sticky port is held for the UCID.
	 */
	public static DumbSPOwner getStickyPort(String ucid)
	{
		DumbSPOwner sticky;
		
		synchronized(stickyports)
		{
			sticky = stickyports.get(ucid);
			
			log.debug("getStickyPort for " + ucid + " found " + (sticky == null? "null" : sticky.getNumber()));
		}
		
		return sticky;
	}

	/**
	 * Overwrites any port already held for this UCID.
	 */
	private static void addStickyPort(DumbSPOwner port, String ucid)
	{
		synchronized(stickyports)
		{
			log.debug("Putting " + port.getNumber() + " into sticky list for " + ucid);
			
			stickyports.put(ucid, port);
		}
	}

	/**
	 * Unless ssc.allowmultiple is set, moves establish jobs to the standby delay. The alarm fires
	 * only on the change from zero delay, and only when the port capacity or pool total is
	 * non-zero. isRecordable calls this when a recorder port it does not own appears on the call.
	 */
	public static void backOff()
	{
		if (!CSCMProperties.getBoolean("ssc.allowmultiple", false))
		{
			if ((JTAPIThread.getInstance().getPm().getCapacity() != 0 || SSCPool.getInstance().getTotal() != 0) && establishq.getDelayms() == 0)
			{
				//We weren't standby before, but now we are (perhaps temporarily)
				Alarms.generateAlarm("alarms.jtapi.backingoff", 1, null, null);
			}
			
			establishq.setDelayms(CSCMProperties.getLong("standby.sscdelay", 5) * 1000);
		}
	}

	/**
	 * Always clears the establish delay; the alarm fires only when a non-zero delay is being
	 * cleared and ports exist. The establish job calls this before taking a port.
	 */
	public static void takeOver()
	{
		if ((JTAPIThread.getInstance().getPm().getCapacity() != 0 || SSCPool.getInstance().getTotal() != 0) && establishq.getDelayms() != 0)
		{
			//We were standby before, but now we are no longer
			Alarms.generateAlarm("alarms.jtapi.takingover", 1, null, null);
		}
		
		establishq.setDelayms(0);
	}
	
	
	/**
	 * Without toGrave the constructor does not register itself on the call. The triggered parties
	 * are added here, so refcount starts at 1.
	 */
	public CallObserver(LucentV5Call call, String identifier, String name, String name2, ConfStnRange rng, String ucid) throws ResourceUnavailableException, MethodNotSupportedException
	{
		super(name, null, rng);
		
		log.debug("New CallObserver with identifier=" + identifier);
		
		this.identifier = identifier;
		originalcall = call;
		currentcall = call;
		
		this.ucid = ucid;
		addTriggeredParty(name, name2);
		toGrave = rng.isToGrave();
		if (toGrave)
		{
			call.addObserver(this);
		}
	}
	
	/**
	 * The names go into a set, so repeats collapse, yet refcount rises on every call; always
	 * returns true.
	 */
	public boolean addTriggeredParty(String name, String name2)
	{
		synchronized(triggeredBy)
		{
			triggeredBy.add(name);
			log.debug(name + " added to triggers");
			triggeredBy.add(name2);
			log.debug(name2 + " added to triggers");
		}
		
		refcount ++;
		
		return true;
	}

	/**
	 * Space-separated with a trailing space, for example "1001 1002 ".
	 */
	public String getTriggeredParties()
	{
		StringBuffer sb = new StringBuffer();
		
		synchronized(triggeredBy)
		{
			for (String trigger : triggeredBy)
			{
				sb.append(trigger);
				sb.append(" ");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the current map without taking partylock; same format as getTriggeredParties.
	 */
	public String getCurrentParties()
	{
		StringBuffer sb = new StringBuffer();


		for (String s : currentparties.keySet())
		{
				sb.append(s);
				sb.append(" ");	
		}

		return sb.toString();
	}
	
	public String getUCID()
	{
		return ucid;
	}
	
	public DumbSPOwner getsscport()
	{
		return sscport;
	}

	/**
	 * Only counts and logs; nothing in this class reads endsinq.
	 */
	public void setEndRcvd()
	{
		endsinq ++;
		log.debug("setEndRcvd now shows " + endsinq + " endsinq");
	}
	
	
	/**
	 * While other triggers still hold references (and toGrave is unset) this returns without
	 * effect. Otherwise it reports a disconnect for each trigger unless the call is in
	 * recentlyinvalid, releases the port through hangup, queues removal from the call when
	 * toGrave, and always clears the registration with JTAPIThread, even after an exception.
	 */
	@Override
	public void shutdown()
	{
		if (refcount > 0  && !toGrave)
		{
			log.debug("Refcount= " + refcount);
			
			return;
		}
		
		if (currentcall != null)
		{
			boolean alreadydead;
			
			synchronized(recentlyinvalid)
			{
				alreadydead = recentlyinvalid.contains(currentcall);
			}
			
			if (!alreadydead)
			{
				for (String s : triggeredBy)
				{
					EQConnectThread.getInstance().onDisconnect(s, currentcall.getUCID());
				}
			}
			else
			{
				log.debug("Call already invalidated");
			}
		}
		
		try
		{
			log.debug("CallObserver with identifier=" + identifier + " shutting down");

			// Set before hangup so any batch queued meanwhile is dropped at entry.
			dying = true;
			hangup();
			
			super.shutdown();
		
			if (toGrave)
			{
				final CallObserver obs = this;
				
				// Queued on removeq, so the removal runs later on that pool's thread instead of
				// inside this call.
				removeq.spawn("Remove callobs", new Runnable() { public void run() { originalcall.removeObserver(obs); }});
			}
		}
		catch (Exception e)
		{
			log.debug("Exception shutting down callobserver", e);
		}
		
		// Outside the try block, so it runs even when the shutdown steps threw.
		JTAPIThread.getInstance().clearObserver(currentcall, this);
	}
	
	
	/**
	 * The checks on dying and a null list run on the caller's thread; all the remaining work is
	 * queued on JTAPIThread and runs later under partylock.
	 */
	public void callChangedEvent(CallEv[] eventList)
	{
		if (dying || JTAPIThread.isDying())
		{
			return;
		}
		
		if (eventList == null)
		{
			log.error("NULL eventList");
			return;
		}
		
		final CallObserver obs = this;
	
		JTAPIThread.getInstance().queueEvents("CallObs callChangedEvent", new Runnable()
		{
			public void run()
			{			
				try
				{
					log.debug("Processing " + eventList.length + " Call changed events on CallObserver identifier= " + identifier + " currentcall.getUCID()=" + (currentcall != null ? currentcall.getUCID() : "null"));
					boolean wentinvalid = false;
				
					synchronized(partylock)
					{			
						// Swapping the maps here is what makes the size and key comparison later
						// in the batch look at the previous batch's parties.
						prevactiveparties = currentparties;
						currentparties = new LinkedHashMap<String, RecordingParty>();
						
						String origucid = getUCID();
						String newucid = currentcall.getUCID();
						
						// Example: observer UCID A, call now reports B; ucid becomes B,
						// EQConnectThread is told of the change, and a sticky port held under A is
						// also put under B.
						if (origucid != null && !origucid.equals(newucid))
						{
							CallObserver.this.ucid = newucid;
							EQConnectThread.getInstance().onCallIDChanged(origucid, newucid);
							switchStickyPortUCIDs(origucid, newucid);
						}
						
						for (int i = 0; i < eventList.length; i ++)
						{
							CallEv ev = eventList[i];
						
							if (ev == null)
							{
								log.error("NULL EVENT!");
								continue;
							}
							else
							{
								log.debug(i + ": ID=" + ev.getID() + " " + ev.toString() + "Meta=" + ev.getMetaCode());
							}

							switch(ev.getID())
							{
								// The flag is acted on after the loop, where the call is added to
								// recentlyinvalid.
								case 102:	//CallInvalidEv
									wentinvalid = true;
									log.debug("Call observer with identifier " + identifier + "received CallInvalidEv");
									break;
														
								case 103:
									//CallObservationEndedEv
									log.debug("Call observer with identifier " + identifier + "received CallObservationEndedEv on call ");
									
									// With the trunk workaround on and only trunks plus recorder
									// ports left, the observer stays: with jtapi.followtrunk
									// (default true) it re-adds itself and sets toGrave, so a
									// later shutdown ignores refcount. Otherwise the return skips
									// the remaining events and the after-loop checks.
									if (CSCMProperties.getBoolean("jtapi.trunktotrunkworkaround", false) && isTrunkToTrunk())
									{
										if (CSCMProperties.getBoolean("jtapi.followtrunk", true))
										{
											currentcall.addObserver(obs);		//don't die without a fight!
											toGrave = true;
										}
										
										log.info("Staying on line to avoid call dropping");
									}
									else
									{
										refcount --;
										shutdown();
										return;
									}
									
									break;
								
								case 107:
									log.debug("ConnDisconnectedEv");
								
									// The station is the name of the address on the disconnected
									// connection.
									LucentAddress party = (LucentAddress)(((ConnDisconnectedEv)ev).getConnection().getAddress());
									String station = party.getName();
								
									log.debug("DisConnected= " + station);
									
									boolean alreadydis;
									
									synchronized(recentlyinvalid)
									{
										alreadydis = recentlyinvalid.contains(currentcall);
									}
									
									if (!alreadydis)
									{
										EQConnectThread.getInstance().onDisconnect(station, currentcall.getUCID());
									}
								
									break;
							
								// Synthetic events from addConns also take this path.
								case 105:
									log.debug("ConnConnectedEv");
									Connection connection = ((ConnConnectedEv)ev).getConnection();
									EQConnectThread.getInstance().onConnect(connection.getAddress().getName(), currentcall.getUCID());
									break;
							
								// Clearing incoming affects both the wanted flag in testAllParties
								// and the outgoing-call lookups in getRealParties.
								case 210:
									incoming = false;
									break;
								
								case 317:
									// Event 317 has the same effect as 210 unless
									// jtapi.ignoretrunkvalid is set.
									if (!CSCMProperties.getBoolean("jtapi.ignoretrunkvalid", false))
									{
										incoming = false;
									}
									break;
								
								case 216:
									log.debug("Seen HELD");
									break;
									
								case 217:
									log.debug("INUSE");
									break;
							
								case 219:
									log.debug("Seen TALKING");
									break;
								
								default:
									log.debug("Unhandled event ID=" + ev.getID());
									break;
							}
							
							// The recording decision is made once per batch, on its last event,
							// using the call that event carries.
							if (i == eventList.length - 1)
							{
								currentcall = (LucentV5Call)ev.getCall();
							
								// isRecordable fills currentparties as a side effect, so it has to
								// run on every batch. When the call is null or has no observers it
								// is skipped, the map stays empty, and checkWanted is skipped too.
								if (currentcall != null && currentcall.getObservers() != null && isRecordable())
								{
									if (sscport == null)	//no existing SSC port attached?
									{
										// On the last iteration this continue simply ends the
										// loop.
										if (!startRecording())
										{
											continue;
										}
									}
									else	//existing SSC port - need to consider if this is a call switch though?
									{
										// Example: previous parties {1001, 1002} and current
										// {1002, 1001} give the same names, so the port keeps
										// recording untouched; current {1001, 1003} falls through
										// to breakRecording.
										if (currentparties.size() == prevactiveparties.size())
										{
											Iterator partyIterator = currentparties.keySet().iterator();
											boolean found = true;
											while (found && partyIterator.hasNext())
											{
												String s = (String) partyIterator.next();
												if (!prevactiveparties.containsKey(s))
												{
													found = false;
												}
											}
											if (found)
											{
												continue;	//so connections don't get cut off!
											}
										}
										
										breakRecording();
									}
								}
								else if (sscport != null) //call no longer recordable
								{
									// Reached when fewer than two active parties remain while a
									// port is attached.
									hangup();
								}
							}
						}
						
						log.debug("All events processed - checking if still wanted");
						
						if (currentcall != null && currentcall.getObservers() != null)
						{
							checkWanted();
						}
						// Bounded at 100 entries: the 101st insertion evicts the oldest entry.
						if (wentinvalid)
						{
							synchronized(recentlyinvalid)
							{
								recentlyinvalid.add(currentcall);
								if (recentlyinvalid.size() > 100)
								{
									recentlyinvalid.remove(recentlyinvalid.iterator().next());
								}
								log.debug("Recently Invalid list = " + recentlyinvalid.size());
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("Exception thrown in callobserver: " + e.getMessage() + " class:" + e.getClass().getName(), e);
				}
			}
		});
	}


	/**
	 * With no active parties the observer shuts down. With one party and a port attached, it only
	 * drops the port while a triggered party's connection is alerting; otherwise it forces
	 * refcount to 0 so shutdown goes through. With one party and no port it does nothing. With two
	 * or more it shuts down (unless toGrave) when no party is a trigger, no agent at a party's
	 * station is one, and the trunk workaround does not apply.
	 */
	private void checkWanted()
	{
		if (currentparties.size() == 0)
		{
			log.debug("No activeparties left!");
			shutdown();
		}
		else if (currentparties.size() == 1)
		{
			Connection[] conns = currentcall.getConnections();
			boolean hanginthere = false;
			
			if (conns != null)
			{
				for (Connection conn : conns)
				{
					synchronized(triggeredBy)
					{
						if (conn.getState() == Connection.ALERTING && triggeredBy.contains(conn.getAddress().getName()))
						{
							log.debug("Hanging in as triggered party is alerting");
							hanginthere = true;
							break;
						}
					}
				}
			}
			
			if (sscport != null)
			{
				if (hanginthere)
				{
					hangup();
				}
				else
				{
					refcount = 0;
					shutdown();
				}
			}
		}
		else
		{
			if (!toGrave)
			{
				boolean gotone = false;
				
				for (String pty : currentparties.keySet())
				{
					synchronized(triggeredBy)
					{
						if (triggeredBy.contains(pty))
						{
							gotone = true;
							break;
						}
						
						//else check if it is actually an internal station
						RecordingParty pty2 = JTAPIThread.getInstance().getAgentPartyByStation(pty);
						
						if (pty2 != null && triggeredBy.contains(pty2.getNumber()))
						{
							gotone = true;
							break;
						}
					}
				}
				
				if (!gotone && CSCMProperties.getBoolean("jtapi.trunktotrunkworkaround", false))
				{
					gotone = isTrunkToTrunk();
				}

				if (!gotone)
				{
					shutdown();
				}
			}
		}
	}
	
	/**
	 * Connections without terminal connections count as external trunks; internal ones count
	 * unless they are recorder ports. Example: two trunks plus one recorder port gives true; two
	 * trunks plus a station gives false. Any exception yields false.
	 */
	private boolean isTrunkToTrunk()
	{
		try
		{
			if (currentcall == null)
			{
				return false;
			}
			
			Connection[] conns = currentcall.getConnections();
			
			int trunks = 0;
			int nonrecorderports = 0;
			
			if (conns != null)
			{
				for (Connection conn : conns)
				{
					if (conn.getTerminalConnections() == null)
					{
						//external
						trunks ++;
					}
					else if (SSCPool.getInstance().getSSCPort(conn.getAddress().getName()) == null)
					{
						nonrecorderports ++;
					}
				}
			}
			
			if (nonrecorderports == 0 && trunks >= 2)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			log.info("Exception checking for trunk-trunk. " + e.getMessage(), e);
		}
			
		return false;
	}
	
	/**
	 * Rebuilds currentparties from the call's connections and returns true when at least two are
	 * active. Recorder ports are never added as parties; instead they are used to detect another
	 * controller recording the same call.
	 */
	private boolean isRecordable()
	{
		boolean ret;
	
		Connection[] conns = currentcall.getConnections();

		if (conns != null)
		{
			for (Connection conn : conns)
			{
				String name = conn.getAddress().getName();
				
				log.debug("Checking conn with " + name + " obj=" + conn.toString());
				
				DumbSPOwner	connectedsscport = SSCPool.getInstance().getSSCPort(name);
				
				if (connectedsscport == null)
				{
					if (conn instanceof CallControlConnection)
					{
						CallControlConnection callctlconn = (CallControlConnection)conn;

						int callControlState = callctlconn.getCallControlState();
						
						// With jtapi.stateworkaround (default true), INITIATED and UNKNOWN
						// connections are treated like ESTABLISHED.
						if (callControlState == CallControlConnection.ESTABLISHED || ((callControlState == CallControlConnection.INITIATED || callControlState == CallControlConnection.UNKNOWN) && CSCMProperties.getBoolean("jtapi.stateworkaround", true)))
						{
							log.debug("CallControlState = Established or (initiated or unknown and workaround) " + callControlState);
							
							//final check - need to make sure this is not a party on HOLD on an established call
							
							TerminalConnection[] terms = callctlconn.getTerminalConnections();
							
							// UNKNOWN connections and those without terminal connections are added
							// straight away; otherwise a terminal connection must be talking or
							// active, which leaves out held parties.
							if (terms != null && callControlState != CallControlConnection.UNKNOWN)
							{
								for (TerminalConnection term : terms)
								{
									log.debug("Checking TerminalConnection ");
									
									if (term instanceof CallControlTerminalConnection)
									{
										CallControlTerminalConnection callctlterm = (CallControlTerminalConnection)term;
										if (callctlterm.getCallControlState() == CallControlTerminalConnection.TALKING)
										{
											log.debug("Talking");
											
											addActiveParty(conn.getAddress().getName());
											break;
										}
									}
									else if (term.getState() == TerminalConnection.ACTIVE)
									{
										log.debug("Active");

										addActiveParty(conn.getAddress().getName());
										break;
									}
								}
							}
							else	//external
							{
								log.debug("External");
								
								addActiveParty(conn.getAddress().getName());
							}
						}
						else
						{
							log.debug("callControlState XXX = " + callControlState);
						}
					}
					else
					{
						if (conn.getState() == Connection.CONNECTED)
						{
							addActiveParty(conn.getAddress().getName());
						}
					}
				}
				else if (CSCMProperties.getBoolean("standby.backoffdetect", true) && !connectedsscport.isBusyOrRecentlyFreed())
				{
					log.debug("sscport=" + (sscport == null ? "NULL" : sscport.getNumber()) + "prevport=" + (prevport == null ? "NULL" : prevport.getNumber()) + "connectedsscport=" + (connectedsscport == null ? "NULL" : connectedsscport.getNumber()));
					
					// The observer adopts the foreign port as its own and marks it not idle, so it
					// will not take a second port for this call.
					if (sscport == null && connectedsscport != prevport)	//someone else has started recording!
					{
						sscport = connectedsscport;
						log.debug("Other controller established call on " + sscport.getNumber());
						SSCPool.getInstance().notIdle(sscport, true);
						
						backOff();
					}
					else if (sscport != connectedsscport && prevport != connectedsscport)
					{
						if (!SSCPool.getInstance().isBusy(sscport.getNumber()))
						{
							log.debug("Another recorder establishing connections!");
							
							backOff();
						}
						else
						{
							log.debug("That port is known to be busy");
						}
					}
					else
					{
						log.debug("Ignore it - my recording port");
					}
				}
			}
		}
		
		ret = (currentparties.size() >= 2);
		
		return ret;
	}
	
	/**
	 * Keyed by name, so the same address seen twice in one batch gives one party.
	 */
	private void addActiveParty(String name)
	{
		synchronized(partylock)
		{
			log.debug("Adding active party " + name);
			currentparties.put(name, new RecordingParty(name, ""));
		}
	}
	
	/**
	 * establishCall returns true on every path, so false here means only that the range rejected
	 * the call.
	 */
	private boolean startRecording()
	{
		if (testAllParties())
		{
			log.info("UCID: " + currentcall.getUCID() + " to be recorded by " + getTriggeredParties() + ".");
			
			return establishCall();
		}
		else
		{
			log.info("UCID: " + currentcall.getUCID() + " NOT to be recorded by " + getTriggeredParties() + ".");
			
			return false;
		}
	}
	
	/**
	 * The call counts as inbound for the range when a VDN was tracked for the UCID or the call is
	 * still marked incoming. A null range rejects the call.
	 */
	private boolean testAllParties()		//consider the party numbers themselves
	{
		String[] vdns = JTAPIThread.getInstance().getVdntracker().getVdns(ucid);

		if (getRng() == null)
		{
			log.error("Null range in startRecording!");
			return false;
		}
		
		return (getRng().isCallWanted(((vdns != null && vdns.length > 0) || incoming), vdns, getRealParties(), JTAPIThread.getInstance().getPm()));
	}
	
	
	/**
	 * Hangs up any attached port directly, then, when ssc.hanguponexternal is off, marks the call
	 * sticky if some connection has no terminal connections and reuses a sticky port already held
	 * for the UCID. Otherwise port acquisition is queued on establishq, except on an inactive
	 * system with jtapi.rapidtakeover disabled. Returns true in every case, even when nothing was
	 * queued.
	 */
	public boolean establishCall()		//may be re-establishing existing port for call continuity
	{
		if (sscport != null)
		{
			log.warn("Closing previous recording on " + sscport.getNumber());
			sscport.hangup();
		}
		
		sscport = null;
		boolean sticky = false;
		
		if (!isHanguponexternal())
		{
			Connection[] conns = currentcall.getConnections();
			
			if (conns != null)
			{
				for (Connection conn : conns)
				{
					if (conn.getTerminalConnections() == null)
					{
						log.debug("It's sticky");
						sticky = true;
					}
				}
			}
		
			sscport = getStickyPort(currentcall.getUCID());
			
			if (sscport != null)
			{
				sscport.setRecording(true);
				log.debug("Setting call details on re-acquiring sticky port " + sscport.getNumber());
				setCallDetails();
			
				return true;
			}
		}
		
		final CallObserver me = this;
		final boolean makesticky = sticky;
		// Captured now because the UCID can change during the establish delay; the sticky entry is
		// filed under this value.
		final String ucidonjoining = currentcall.getUCID();
		
		if (!SystemBean.getInstance().isActive() && !CSCMProperties.getBoolean("jtapi.rapidtakeover", true))
		{
			return true;
		}
		
		establishq.spawn("ssc", new Runnable()
		{
			public void run()
			{
				// Checked again inside the job because sscport may have been set during the delay,
				// for example by isRecordable adopting another controller's port.
				if (sscport == null)
				{
					takeOver();	//just in case not done already
					
					synchronized(partylock)
					{
						// The local shadows the field; it is copied to me.sscport right away so
						// setCallDetails adds its snapshot to this port.
						DumbSPOwner	sscport = SSCPool.getInstance().getNextFreePort(me);
						me.sscport = sscport;
						
						if (sscport == null)
						{
							log.error("Cannot establish call to null port!");
						}
						else
						{
							if (makesticky)
							{
								addStickyPort(sscport, ucidonjoining);
							}
							
							log.debug("Setting call details on acquiring port " + sscport.getNumber());
							sscport.goSetup();
							
							setCallDetails();
							
							JTAPIThread.getInstance().conference(sscport.getNumber(), currentcall, getName());
						}
					}
				}
			}
		});
		
		return true;
	}

	/**
	 * Builds an XML fragment holding the last redirected address (under dnis.fieldname, default
	 * spare2) and any ASCII user-to-user info (under uui.fieldname when set); binary UUI raises a
	 * filtered alarm instead. The resulting snapshot is handed to the port only when one is
	 * attached.
	 */
	public void setCallDetails()
	{
		StringBuffer xml = new StringBuffer();
		String ucid = currentcall.getUCID();
		String[] vdns = JTAPIThread.getInstance().getVdntracker().getVdns(ucid);
		String vdnnum = null;
		
		if (vdns != null && vdns.length > 0)
		{
			SettingEnum tagwith = (SettingEnum)JTAPIThread.getInstance().getPm().getSettings().get("vdntag");
			
			// Example: VDNs [5001, 5002] with vdntag "first" give 5001; any other value gives
			// 5002.
			if (tagwith.getRawValue().equals("first"))
			{
				vdnnum = vdns[0];
			}
			else
			{
				vdnnum = vdns[vdns.length - 1];
			}
		}
		
		String vdnname = vdnnum == null ? null : DirectoryLookup.getDirName(vdnnum);
		
		LucentAddress dnis = (LucentAddress)currentcall.getLastRedirectedAddress();
		
		if (dnis != null)
		{
			String dnisfieldname = CSCMProperties.getInstance().getProperty("dnis.fieldname", "spare2");

			if (dnisfieldname != null && dnisfieldname.length() > 0)
			{
				xml.append("<");
				xml.append(dnisfieldname);
				xml.append(">");
				xml.append(dnis.getName());
				xml.append("</");
				xml.append(dnisfieldname);
				xml.append(">");
			}
		}

		String uuifield = CSCMProperties.getInstance().getProperty("uui.fieldname", null);
		
		if (uuifield != null && uuifield.length() > 0)
		{
			UserToUserInfo uui = currentcall.getUserToUserInfo();
		
			if (uui != null)
			{
				if (uui.isAscii())
				{
					String uuistr = uui.getString();
			
					if (uuistr != null && uuistr.length() > 0)
					{
						xml.append("<");
						xml.append(uuifield);
						xml.append(">");
						xml.append(uuistr);
						xml.append("</");
						xml.append(uuifield);
						xml.append(">");
					}
				}
				else
				{
					Alarms.addFiltered(1, "alarms.binaryuui", "alarms.binaryuui", currentcall.getUCID(), null);
				}
			}
		}

		log.debug("About to create CallDetailSnapshot for ucid=" + ucid + " (and CallObserver id=" + getUCID() + ") identifier=" + identifier);
		CallDetailSnapshot snap = new CallDetailSnapshot(new UCID(ucid), vdnname, vdnnum, xml.toString(), vdnnum != null || incoming);
		
		// A non-empty owner on the range replaces all other owners; otherwise every trigger is an
		// owner, plus the VDN when calls.vdnasowner is set.
		String override = getRng().getOwner();
		
		if (override != null && override.length() > 0)
		{
			snap.addOwner(override);
		}
		else
		{
			synchronized(triggeredBy)
			{
				for (String trigger : triggeredBy)
				{
					snap.addOwner(trigger);
				}
			}
			
			SettingBoolean s = (SettingBoolean)SystemBean.getInstance().getSettings("calls").get("calls.vdnasowner");
			
			if (vdnnum != null && s.isSet())
			{
				snap.addOwner(vdnnum);
			}
		}

		LucentAddress skillgroup = (LucentAddress)currentcall.getDeliveringACDAddress();
		
		if (skillgroup != null)
		{
			snap.setSkill(skillgroup.getName());
		}

		for (RecordingParty realparty : getRealParties())
		{
			snap.addParty(realparty);
		}

		if (sscport != null)
		{
			sscport.addSnapshot(snap);
		}
	}
	
	/**
	 * Returns the delivering ACD address first, then one entry per active party. For outgoing
	 * calls, anonymous trunk parties are replaced by the original called device (first choice) or
	 * the called address (second choice). Each choice is used at most once and is dropped if it
	 * equals an active party name.
	 */
	private RecordingParty[] getRealParties()
	{
		ArrayList<RecordingParty> realparties = new ArrayList<RecordingParty>();
		
		LucentAddress skillgroup = (LucentAddress)currentcall.getDeliveringACDAddress();
		
		if (skillgroup != null)
		{
			realparties.add(new RecordingParty(skillgroup.getName(), DirectoryLookup.getDirName(skillgroup)));
		}
		
		String firstchoice = null, secondchoice = null;
		
		if (!incoming)
		{
			log.debug("Not an incoming call");
			
			OriginalCallInfo originalCallInfo = currentcall.getOriginalCallInfo();
			
			if (originalCallInfo != null)
			{
				log.debug("Has originalCallInfo");
				
				LucentAddress calledDevice = (LucentAddress) originalCallInfo.getCalledDevice();
				
				if (calledDevice != null && !(calledDevice instanceof ACDManagerAddress))
				{
					String name = calledDevice.getName();
					log.debug("calledDevice=" + name);

					Terminal[] terminals = calledDevice.getTerminals();
					
					// The called device is taken only when its name is longer than
					// jtapi.numplanlength (default 16) or it has no terminals.
					if (name.length() > CSCMProperties.getInt("jtapi.numplanlength", 16) || terminals == null || terminals.length == 0)
					{
						firstchoice = calledDevice.getName();
						
						if (firstchoice != null)
						{
							firstchoice = firstchoice.trim();
							
							if (firstchoice.length() == 0)
							{
								firstchoice = null;
							}
						}
					}
				}
			}

			log.debug("First choice=" + firstchoice);

			
			LucentAddress calledparty = (LucentAddress) currentcall.getCalledAddress();
			
			if (calledparty != null)
			{
				secondchoice = calledparty.getName();
				log.debug("Has calledparty=" + secondchoice);
				
				if (secondchoice != null)
				{
					secondchoice = secondchoice.trim();
					
					if (secondchoice.length() == 0)
					{
						secondchoice = null;
					}
				}
			}
		}
	
		
		for (String party : currentparties.keySet())	//remove equivalent internal party from external party
		{
			if (firstchoice != null && firstchoice.equals(party))
			{
				firstchoice = null;
			}
			
			if (secondchoice != null && secondchoice.equals(party))
			{
				secondchoice = null;
			}
		}
		
		log.debug("After removing internal, firstchoice=" + firstchoice + " and secondchoice=" + secondchoice);
		
		RecordingParty pty1 = JTAPIThread.getInstance().getAgentPartyByAgentID(firstchoice);
		
		// If the first choice is an agent ID whose station is already an active party, it is
		// dropped so the same person is not listed twice.
		if (pty1 != null)		//got an ACD agent
		{
			String stn = pty1.getNumber();
			
			for (String party : currentparties.keySet())	//remove equivalent station from agent id
			{
				if (firstchoice != null && stn.equals(party))
				{
					firstchoice = null;
				}
			}
		}
		
		log.debug("After checking agent firstchoice = " + firstchoice);
		
		
		for (String party : currentparties.keySet())
		{
			// Example: "T12#3" matches. With active parties {1001, T12#3} on an outgoing call to
			// 5551234, the result is 1001 with its directory name and 5551234.
			if (party.matches("T[0-9]+#[0-9]+"))	//is it anonymous trunk
			{
				log.debug("Want to replace " + party + ". firstchoice=" + firstchoice + " secondchoice = " + secondchoice);
				
				if (firstchoice != null)
				{
					realparties.add(new RecordingParty(firstchoice, null));
					firstchoice = null;
				}
				else if (secondchoice != null)
				{
					realparties.add(new RecordingParty(secondchoice, null));
					secondchoice = null;
				}
				else
				{
					realparties.add(new RecordingParty(party, null));
				}
			}
			else
			{
				RecordingParty recparty = new RecordingParty(party, DirectoryLookup.getDirName(party));
				
				log.debug("Got its directory name, which is " + recparty.getName());
				
				RecordingParty agentparty = JTAPIThread.getInstance().getAgentPartyByStation(party);

				if (agentparty != null)
				{
					// Set to an empty string before the merge whenever the agent has no name.
					if (agentparty.getAgentName() == null)
					{
						agentparty.setAgentName("");
					}
					
					log.debug("And an agent there who is " + agentparty.getAgentNameNumber());
					
					recparty.merge(agentparty);
				}
				else
				{
					log.debug("No agent there");
				}
				
				realparties.add(recparty);
			}
		}
		
		return realparties.toArray(new RecordingParty[realparties.size()]);
	}

	/**
	 * Runs when the set of active parties changed while a port was attached. If the call is still
	 * wanted and no other sticky port is held for the UCID, details are resent and the port is
	 * told to break; if a different sticky port exists, this port is released and establishCall
	 * runs again. If the call is no longer wanted, the port is hung up.
	 */
	private void breakRecording()
	{
		log.debug("Breaking - or perhaps stopping!");
		
		if (testAllParties())
		{
			DumbSPOwner tmp = getStickyPort(currentcall.getUCID());
			
			if (sscport == null || tmp == null || tmp == sscport)
			{
				log.debug("Setting call details on " + (sscport == null ? "null" : sscport.getNumber()) + " on call break");
				setCallDetails();
		
				if (sscport != null)
				{
					sscport.breakRecording();
				}
			}
			else
			{
				log.debug("Sticky port available - reassigning port");
				
				hangup();
				
				establishCall();
			}
		}
		else
		{
			hangup();
		}
	}

	/**
	 * ssc.hanguponexternal, default true; while true, establishCall and hangup skip all
	 * sticky-port handling.
	 */
	public static boolean isHanguponexternal()
	{		
		return CSCMProperties.getBoolean("ssc.hanguponexternal", true);
	}

	
	/**
	 * Detaches the port first, so later batches see none and isRecordable can recognise it through
	 * prevport. The port stays connected (recording off) only when it is the call's sticky port,
	 * the number of non-recorder connections is not exactly 1, and its state is not 2; otherwise
	 * its hangup is queued on hangupq.
	 */
	private void hangup()
	{
		final DumbSPOwner deadport = sscport;
		prevport = deadport;
		sscport = null;
		
		if (deadport != null)
		{
			boolean retain = false;
		
			if (!isHanguponexternal())
			{
				if (getStickyPort(currentcall.getUCID()) == deadport)
				{
					retain = true;
				}

				Connection[] conns = currentcall.getConnections();
				
				if (conns != null)
				{
					int othernonrecparties = 0;
					
					for (Connection conn : conns)
					{
						String name = conn.getAddress().getName();
						
						log.debug("Checking conn with " + name + " obj=" + conn.toString());
						
						DumbSPOwner	connectedsscport = SSCPool.getInstance().getSSCPort(name);
						
						if (connectedsscport == null)
						{
							log.debug("It's not a recorder port");
							
							othernonrecparties ++;
						}
					}
					
					// Example: trunk, station and sticky port give two non-recorder parties, so
					// the port is kept; trunk and port alone give one, so it is hung up.
					if (othernonrecparties == 1)
					{
						retain = false;
					}
				}
				else
				{
					log.debug("No connections");
				}
						
			
				if (deadport.getState() == 2)	//idle
				{
					log.debug("Not retaining - already idle");
					
					retain = false;
				}
			}
			
			if (retain)
			{
				deadport.setRecording(false);
				
				log.debug("Sticky port, left in connected state");
			}
			else
			{
				hangupq.spawn("hangup", new Runnable()
				{
					public void run()
					{
						log.debug("Hanging up " + deadport.getNumber());
						
						deadport.hangup();
					}
				});
			}
		}
		else
		{
			log.debug("Already hung up or never started.");
		}
	}
	
	/**
	 * Turns each CONNECTED or UNKNOWN connection into a synthetic connected event and sends them
	 * all through callChangedEvent as one batch. An empty array still queues a batch: the parties
	 * map is reset to empty and, if the call still has observers, checkWanted then calls shutdown.
	 */
	public void addConns(Connection[] connections)
	{
		try
		{
			ArrayList<CallEv> callEvs = new ArrayList<CallEv>();
			
			for (Connection connection : connections)
			{
				int state = connection.getState();
				
				if (state == Connection.CONNECTED ||
						state == Connection.UNKNOWN)
				{
					callEvs.add(new SpoofConnectedEv(connection));
				}
			}
			callChangedEvent(callEvs.toArray(new CallEv[callEvs.size()]));
		}
		catch (NullPointerException npe)
		{
			log.error("NullPointerException", npe);
		}
	}
	
	
	/**
	 * Minimal connected event. The processing in callChangedEvent only uses getID, getMetaCode,
	 * getConnection, getCall and toString; the remaining methods throw IllegalArgumentException.
	 */
	private class SpoofConnectedEv implements ConnConnectedEv
	{
		private Connection conn;
		
		public SpoofConnectedEv(Connection conn)
		{
			this.conn = conn;
		}
		
		public Connection getConnection()
		{
			return conn;
		}

		public Call getCall()
		{
			return conn.getCall();
		}

		public int getCause()
		{
			throw new IllegalArgumentException("Not implemented");
		}

		public int getID()
		{
			return 105;		//ConnConnectedEv
		}

		public int getMetaCode()
		{
			return 135;
		}

		public Object getObserved()
		{
			throw new IllegalArgumentException("Not implemented");
		}

		public boolean isNewMetaEvent()
		{
			throw new IllegalArgumentException("Not implemented");
		}
	}
}
