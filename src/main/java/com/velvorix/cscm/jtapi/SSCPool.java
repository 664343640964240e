package com.velvorix.cscm.jtapi;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SettingInteger;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.MasterThread;
import com.velvorix.cscm.engine.UnifyThread;
import com.velvorix.cscm.recording.ConfRecSPOwner;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.recording.SoftPhoneOwner;
import com.velvorix.cscm.recording.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * There is a global pool of SSC Ports.  A conferencing engine
 * configured to run in conferenced mode will ask for a port here.
 */
public class SSCPool
{
	private static Logger log = Logger.getLogger(SSCPool.class);
	
	private static SSCPool theInstance;

	public static final String JTAPI_PORTS_LOW = "alarms.jtapi.portslow";
	public static final String JTAPI_PORTS_OK = "alarms.jtapi.portsavailable";
	public static final String JTAPI_OVERFLOW = "alarms.jtapi.overflow";

	private static final Object locallock = new Object();

	/**
	 * Map from String of dialstring to DumbSPOwner, both local and remote.
	 */
	private HashMap<String, DumbSPOwner> sscportmap = new HashMap<String, DumbSPOwner>();

	
	/**
	 * Map from String of dialstring to DumbSPOwner of those that
	 * are idle, both local and remote.
	 */
	private LinkedHashMap<String, DumbSPOwner> freesscports = new LinkedHashMap<String, DumbSPOwner>();
	
	/**
	 * Set of dialstring numbers that have a currently active call
	 */
	private final Set<String> busyports = new HashSet<String>();
	
	/**
	 * Whether we include non-local ssc ports
	 */
	private boolean includesExternal = false;
	
	/**
	 * Keep track of usage of this pool.
	 */
	private Usage usage = new Usage(null);
	
	/**
	 * How many ports we are supposed to have
	 */
	private int nports = 0;
	
	/**
	 * For now, just numbers of busy and free.
	 * @return status string
	 */
	public static String getCounts()
	{
		return "SSCPool: sscportmap x " + SSCPool.getInstance().sscportmap.size()
			+ ", freesscports x " + SSCPool.getInstance().freesscports.size()
			+ ", busyports x " + SSCPool.getInstance().busyports.size();
	}
	
	/**
	 * Only one. (don't make instance method synchronized).
	 * @return instance
	 */
	public static synchronized SSCPool getInstance()
	{
		if (SSCPool.theInstance == null)
		{
			SSCPool.theInstance = new SSCPool();
		}
		return SSCPool.theInstance;
	}

	/**
	 * Get the lock guarding the pool.
	 * @return locallock
	 */
	public static Object getLocalLock()
	{
		return locallock;
	}
	
	/**
	 * @return Returns the # of ports we are supposed to have
	 */
	public int getNports()
	{
		return nports;
	}

	/**
	 * @return total ports
	 */
	public int getTotal()
	{
		return this.sscportmap.size();
	}
	
	/**
	 * @return free ports
	 */
	public int getFree()
	{
		return this.freesscports.size();
	}
	
	/**
	 * This returns our usage information.
	 * @return Usage unit
	 */
	public Usage getUsage()
	{
		return this.usage;
	}

	/**
	 * Finds the next free port, marks it busy and removes it from the
	 * free ports.
	 * @param obs to build into observer field
	 * @return DumbSPOwner to place the ssc recorder on.
	 */
	public DumbSPOwner getNextFreePort(CallObserver obs)
	{
		DumbSPOwner sscport = null;
		synchronized(locallock)
		{
			if (freesscports.size() > 0)
			{
				// freesscports keeps insertion order, so taking the first key hands out the port
				// that has been idle longest; ports made available later go to the back.
				String firstkey = freesscports.keySet().iterator().next();
				sscport = freesscports.remove(firstkey);
				// A port is marked busy as it leaves the free list, so each handed-out port is
				// counted in the usage once.
				oneBusy(sscport.getNumber());
				sscport.setObserver(obs);
				checkLevel();
				log.debug("getNextFreePort gives out " + sscport.getNumber());
			}
			else
			{
				// The overflow alarm is raised only on an active system configured for at least
				// one port, so a standby node or a pool with no ports never alarms.
				if (SystemBean.getInstance().isActive())
				{
					if (getNports() > 0)
					{
						Alarms.generateAlarm(JTAPI_OVERFLOW, 3, null, null);
					}
				}
			}
		}
		return sscport;
	}
	
	/**
	 * Add a fully tested and working ssc port to the master list.
	 * @param sscport to add to the pool
	 */
	public void addSSCPort(DumbSPOwner sscport)
	{
		synchronized(locallock)
		{
	        log.debug("Adding " + sscport.getNumber() + " to sscpool");
			// A number already in the map is ignored, so adding the same port twice neither
			// replaces the existing owner nor adds it to the free list again.
			if (sscportmap.get(sscport.getNumber()) == null)
			{
				sscportmap.put(sscport.getNumber(), sscport);
				
				// Only a port in state 2 goes onto the free list here; one in any other state
				// waits for a later isAvailable call.
				if (sscport.getState() == 2)
				{
					isAvailable(sscport.getNumber());
				}
			}
			// This flag is set once and never cleared, even when every remote port is later
			// removed.
			if (sscport instanceof RemoteSSCPort)
			{
				this.includesExternal = true;
			}
		}
	}
	
	/**
	 * Remove from sscport
	 * @param number to remove
	 */
	public void removeSSCPort(String number)
	{
		synchronized(locallock)
		{
	        log.debug("Removing " + number + " from SSCPool");
			DumbSPOwner sscport = sscportmap.remove(number);
			if (sscport != null)
			{
				// Passing false means the port is not counted busy; a remote port that was still
				// idle is reported faulty instead.
				notIdle(sscport, false);
			}
		}
	}
	
	/**
	 * Clear all calls
	 */
	public void shutdown()
	{
		log.debug("Hanging up active conferences");
		// The busy set is copied first because hangup may free ports and change busyports during
		// the loop.
		final Set<String> werebusy = new HashSet<String>(busyports);
		for (String portnum: werebusy)
		{
			DumbSPOwner port = sscportmap.get(portnum);
			if (port != null)
			{
				port.hangup();
			}
		}
		log.debug("All Active conferences told to hang up");
	}
	
	/**
	 * onTick
	 */
	public void onTick()
	{
		synchronized(locallock)
		{
			for (String s: sscportmap.keySet())
			{
				DumbSPOwner sscport = sscportmap.get(s);
				if (sscport instanceof RemoteSSCPort)
				{
					sscport.onTick();
				}
			}
		}	
	}
	
	/**
	 * Removes all remote ports belonging to the given control thread.  Currently
	 * active recordings on them are told they are faulty and re-established.
	 * @param controlthread 
	 */
	public void reassignAllRecordings(final MasterThread controlthread)
	{
		final ArrayList<DumbSPOwner> idledeadones = new ArrayList<DumbSPOwner>();
		final ArrayList<DumbSPOwner> activedeadones = new ArrayList<DumbSPOwner>();
		synchronized(locallock)
		{
			// The ports are only collected in this loop, because removing them from sscportmap
			// while iterating its key set would throw.
			for (String portnum: sscportmap.keySet())
			{
				final DumbSPOwner sscport = sscportmap.get(portnum);
				if (sscport instanceof RemoteSSCPort)
				{
					RemoteSSCPort rssc = (RemoteSSCPort)sscport;
					if (rssc.getControlThread() == controlthread)
					{
						// This port was in a call at fault
						if ((rssc.getState() != 2)
							&& (rssc.getState() != 0))
						{
							activedeadones.add(rssc);
						}
						else
						{
							idledeadones.add(rssc);
						}
					}
				}
			}
			for (DumbSPOwner deadone: activedeadones)
			{
				RemoteSSCPort rssc = (RemoteSSCPort)deadone;
				final String number = rssc.getNumber();
				// Active ports are removed and freed before any call is re-established, so the
				// relocation below cannot be given the same dead port again.
				this.removeSSCPort(number);
				oneFree(number);
				rssc.tellUnifyFaulty();
			}
			for (DumbSPOwner deadone: idledeadones)
			{
				RemoteSSCPort rssc = (RemoteSSCPort)deadone;
				final String number = rssc.getNumber();
				this.removeSSCPort(number);
			}
			for (DumbSPOwner deadone: activedeadones)
			{
				RemoteSSCPort rssc = (RemoteSSCPort)deadone;
				// Re-establishing runs last, once every dead port of this thread is out of the
				// pool.
				rssc.getObserver().establishCall(); // we already set up the ssc, so try to relocate.
			}
		}
	}
	
	
	/**
	 * Call when port is no longer idle
	 * @param sscport
	 */
	public void notIdle(DumbSPOwner sscport, boolean isbusy)
	{
		synchronized(locallock)
		{
			// Nothing happens unless the port was actually on the free list, so a second call for
			// the same port is ignored.
			if (freesscports.remove(sscport.getNumber()) != null)
			{
				log.debug("Removed " + sscport.getNumber() + " from position freesscports list");
				if (isbusy)
				{
					oneBusy(sscport.getNumber());
					this.checkLevel();
				}
				else if (sscport instanceof RemoteSSCPort)
				{
					// This means it is dead rather than just being assigned to a call
					RemoteSSCPort rssc = (RemoteSSCPort)sscport;
					rssc.tellUnifyFaulty();
				}
			}
		}
	}
	
	/** 
	 * Check to see if we should alarm that we are low
	 */
	private void checkLevel()
	{
		// The low-ports warning fires each time a port is taken while the free count is below the
		// warning level; Alarms.addFiltered gets the same key on every call.
		if (freesscports.size() < getWarningLevel()
				&& SystemBean.getInstance().isActive())
		{	
			// This is just a warning
			if (getNports() > 0)
			{
				Alarms.addFiltered(1, 
					JTAPI_PORTS_LOW, 
					JTAPI_PORTS_LOW, Integer.toString(getWarningLevel()), null);
			}
		}
	}
	
	/**
	 * @param number
	 * @return whatever ssc port is there.
	 */
	public DumbSPOwner getSSCPort(String number)
	{
		DumbSPOwner res;
		synchronized(locallock)
		{
			res = sscportmap.get(number);
		}
		return res;
	}
	
	/**
	 * A port is available, so add it to the back of the idle ports.
	 * @param number to put on idle list
	 */
	public void isAvailable(String number)
	{
		synchronized(locallock)
		{
			log.debug("Adding " + number + " to back of freesscports list");

			DumbSPOwner sscport = sscportmap.get(number);

			if (sscport == null)
			{
				// A number not yet added to the pool is skipped; addSSCPort lists it later if its
				// state is 2.
				log.debug("Not yet in sscportmap: " + number);
			}
			else
			if (freesscports.put(sscport.getNumber(), sscport) == null)
			{
				oneFree(sscport.getNumber());
				// The clear is sent only when the count rises to exactly the warning level. With a
				// level of 3, going from 2 to 3 free clears the alarm, and going from 3 to 4 sends
				// nothing.
				if (freesscports.size() == getWarningLevel())
				{
					Alarms.clearFiltered(JTAPI_PORTS_LOW, JTAPI_PORTS_OK, Integer.toString(getWarningLevel()), null);		
				}
			}
		}
	}

	/**
	 * Only if it is in the current ssc port map and not already busy.
	 * @param number of busy port
	 */
	private void oneBusy(String number)
	{
		// busyports has its own lock, so isBusy can be called without holding locallock.
		synchronized(busyports)
		{
			if (sscportmap.get(number) != null
					&& !busyports.contains(number))
			{
				log.debug("one busy");
				busyports.add(number);
				this.usage.oneBusy();
			}
		}
	}

	/**
	 * Only if it was marked busy, so it is not counted free twice in a row.
	 * @param number
	 */
	private void oneFree(String number)
	{
		synchronized(busyports)
		{
			if (busyports.remove(number))
			{
				log.debug("one free");
				usage.oneFree();
			}
		}
	}
	
	/**
	 * 
	 * @return warning level
	 */
	private int getWarningLevel()
	{
		// This reads the setting on every call, so a change applies straight away. A missing
		// setting fails with a null reference.
		SettingInteger si = (SettingInteger)JTAPIThread.getInstance().getPm().getSettings().get("conferenced.warninglevel");
		return si.getIntValue();
	}
	
	/**
	 * Computes how many local ports to add or remove from the pool
	 * and does so.
	 */
	public void refreshPool()
	{
		Recorder rec = SystemBean.getInstance().getRecorder();
		if (rec == null)
		{
			return;
		}
		
		JTAPIThread jtapi = JTAPIThread.getInstance();
		
		// The softphone bank lock is always taken before locallock. Other code that holds both has
		// to use the same order to avoid deadlock.
		synchronized(SoftPhoneBank.getGlobalLock())
		{
			synchronized(locallock)
			{
				PortMode pm =  JTAPIThread.getInstance().getPm();
				if (pm == null)
				{
					return;
				}
		       
				if (SystemBean.getInstance().isActive())
				{
					SettingInteger settingInteger = (SettingInteger)pm.getSettings().get("conferenced.ports");
					this.nports = settingInteger.getIntValue();
				}
				else
				{
					// On a system that is not active the target is zero, so the loop below
					// releases every local port.
					this.nports = 0;
				}

				// First remove as required
				SoftPhoneBank spb = pm.getSoftphones();
				synchronized(this)
				{
					// Ports are removed from the front of the bank until its size equals the
					// target. Each one leaves the pool first, then is shut down and removed from
					// both banks.
					while (this.nports < spb.size())
					{
						if (jtapi.isExitRequested())
						{
							return;
						}
						log.debug("Removing local port from conferenced mode pool");
						SoftPhone sp = spb.getSoftPhone(0);
						this.removeSSCPort(sp.toDialString());
						sp.shutdown();
						spb.removeSoftPhone(sp);
						rec.getSoftphones().removeSoftPhone(sp);
					}
				}
				// Adding stops early when the recorder has no free softphone, so the pool can end
				// up smaller than nports.
				while (this.nports > spb.size())
				{
					if (jtapi.isExitRequested())
					{
						return;
					}
					log.debug("Adding local port to conferenced mode");
	
					final SoftPhoneOwner owner = new ConfRecSPOwner();
					owner.setPortmode(pm);
					SoftPhone sp = rec.getFreeSoftPhone(owner, null);
					if (sp == null)
					{
						break;
					}
					rec.getSoftphones().addSoftPhone(sp);
					spb.addSoftPhone(sp);
				}
			}
		}
	}
	
	/**
	 * @return true if it includes external ports.
	 */
	public boolean includesExternal()
	{
		return this.includesExternal;
	}
	
	/**
	 * @return Status string
	 */
	public String getStatus()
	{
		StringBuffer sb = new StringBuffer();
		synchronized(locallock)
		{
			sb.append("<tr><td><b>Port Pool</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
			this.appendHeaders(sb,
				new String[]{"Map", "Size", "Ports"});
			String key;			
			Iterator iter;
			sb.append("<tr>");
			this.appendCell(sb, "Pool");
			this.appendCell(sb, Integer.toString(sscportmap.size()));
			sb.append("<td>");
			for (iter = sscportmap.keySet().iterator();iter.hasNext();)
			{
				key = (String)iter.next();
				sb.append(key);
				sb.append(" ");
			}
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>");
			this.appendCell(sb, "Free");
			this.appendCell(sb, Integer.toString(freesscports.size()));
			sb.append("<td>");
			for (iter = freesscports.keySet().iterator();iter.hasNext();)
			{
				key = (String)iter.next();
				sb.append(key);
				sb.append(" ");
			}
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>");
			this.appendCell(sb, "Busy");
			this.appendCell(sb, Integer.toString(busyports.size()));
			sb.append("<td>");
			for (String bp: busyports)
			{
				sb.append(bp);
				sb.append(" ");
			}
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("</table></td></tr>");
		}
		return sb.toString();
		
	}		
	
	/**
	 * add headers
	 * @param sb
	 * @param headers
	 */
	private void appendHeaders(StringBuffer sb, String[] headers)
	{
		sb.append("<tr>");
		for (String header: headers)
		{
			this.appendCell(sb, header);
		}
		sb.append("</tr>");
	}
	
	
	/**
	 * append table data cell
	 * @param sb
	 * @param val
	 */
	private void appendCell(StringBuffer sb, String val)
	{
		sb.append("<td>");
		if (val != null && val.length() > 0)
		{
			sb.append(val);
		}
		else
		{
			sb.append("&nbsp;");
		}
		sb.append("</td>");
	}	

	/**
	 * 
	 * @param number of the port in question
	 * @return whether it is busy locally
	 */
	public boolean isBusy(String number)
	{
		synchronized(busyports)
		{
			return this.busyports.contains(number);
		}
	}


	/**
	 * @param unify
	 */
	public void tellUnifyOnline(UnifyThread unify)
	{
		synchronized(locallock)
		{
			String portnum;
			for (Iterator iter = sscportmap.keySet().iterator();iter.hasNext();)
			{
				portnum = (String)iter.next();
				final DumbSPOwner sscport = sscportmap.get(portnum);
				if (sscport instanceof RemoteSSCPort)
				{
					RemoteSSCPort rssc = (RemoteSSCPort)sscport;
					rssc.tellUnifyOnline();
				}
			}
		}
	}
}
