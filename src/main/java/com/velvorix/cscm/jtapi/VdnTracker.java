package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.telephony.Provider;

import org.apache.log4j.Logger;

/** 
 * This is a collection of passiveobservers, watching for calls from
 * vdns.
 */
public class VdnTracker
{
	private static Logger log = Logger.getLogger(VdnTracker.class);

	public static final String INVALID_VDN = "alarms.jtapi.invalidvdn";
	public static final String DUPLICATE_VDN = "alarms.jtapi.dupvdn";
	
	private final Object locallock = new Object();

	/**
	 * Contains a map of vdns to passive observers.  Not per ranges,
	 * as if multiple ranges overlap we only need one observer.
	 */
	private HashMap<String, PassiveVdnObserver> vdnwatchers = new HashMap<String, PassiveVdnObserver>();

	/**
	 * Contains a map from callID to list of vdns that pointed to it.
	 * When the current map grows too big it becomes the old map and a
	 * new current map is started.
	 */
	private HashMap<String, ArrayList<String>> currentmap = new HashMap<String, ArrayList<String>>();
	/**
	 * Lookups check both maps, so a call ID stays findable for one more rollover. Between
	 * vdn.mapsize and twice that many calls are kept.
	 */
	private HashMap<String, ArrayList<String>> oldmap = new HashMap<String, ArrayList<String>>();
	
	/**
	 * The last setting of the vdns to look at, to see if a change.
	 */
	private String lastsetting = "";
	
	/**
	 * Whether the observers need refreshing.
	 */
	private boolean lostone = false;
	
	/**
	 * See related method
	 * @param callID 
	 * @return vdnlist
	 */
	public String[] getVdns(final String callID)
	{
		final ArrayList<String> vdnlist = this.getVdnList(callID);
		return (vdnlist == null ? null
				: vdnlist.toArray(new String[vdnlist.size()]));
	}
	
	/**
	 * List of Strings, one per vdn hit by the call.
	 * @param callID
	 * @return vdnlist not array at this point
	 */
	public ArrayList<String> getVdnList(final String callID)
	{
		if (callID != null)
		{
			// This locks on the tracker itself, not on locallock, so call lookups never wait for
			// an observer refresh.
			synchronized(this)
			{
				log.debug("Looking up call " + callID + " in first map");
				ArrayList<String> vdnlist = this.currentmap.get(callID);
				if (vdnlist == null)
				{
					log.debug("Not found. Trying other map ");
					vdnlist = oldmap.get(callID);
				}
				if (vdnlist == null)
				{
					log.debug("Not there either");
				}

				if (vdnlist == null)
				{
					return null;
				}
				else
				{
					log.debug("Found, vdnlist of size " + vdnlist.size());
				
					// The live list is returned, so callers see vdns added to it later.
					return vdnlist;
				}
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Adds the called addr to the vdns recorded for the call.
	 * @param callID
	 * @param vdn
	 */
	public void setVdn(final String callID, final LucentAddress vdn)
	{
		synchronized(this)
		{
			// See if there already one
			ArrayList<String> vdnlist = this.getVdnList(callID);
			if (vdnlist == null)
			{
				vdnlist = new ArrayList<String>();
				// The list goes into the current map even when getVdnList found nothing, so the
				// rollover check below counts it.
				this.currentmap.put(callID, vdnlist);
			}
			vdnlist.add(vdn.getName());

			// Roll over to a new map when too many call IDs are held.
			if (this.currentmap.size() > CSCMProperties.getInt("vdn.mapsize", 10000))
			{
				this.oldmap = this.currentmap;
				this.currentmap = new HashMap<String, ArrayList<String>>();
			}
		}
	}
	
	/**
	 * Refresh vdns if the setting changed or an observer was lost.
	 * @param sgs
	 * @param provider 
	 */
	public void refresh(SettingSemicolonList sgs, Provider provider)
	{
		// lastsetting starts empty, so the first call with any non-empty setting always builds the
		// observers.
		if (!lastsetting.equals(sgs.getRawValue()) || lostone)
		{
			synchronized(locallock)
			{
				HashMap<String, PassiveVdnObserver> old = vdnwatchers;
				lostone = false;
				vdnwatchers = new HashMap<String, PassiveVdnObserver>();
				for (int i = 0; i < sgs.getNumEntries(); i++)
				{
					String sg = sgs.getNthEntry(i);
					ConfStnRange tmp = new ConfStnRange();
					try
					{
						tmp.init(null, sg, null);
						for (int j = 0; j < tmp.size(); j++)
						{
							final String vdn = tmp.getNthString(j);
							if (vdnwatchers.get(vdn) != null)
							{
								Alarms.addFiltered(1, DUPLICATE_VDN + vdn, DUPLICATE_VDN, vdn, null);							
							}
							else
							{
								// An existing observer is taken out of the old map and reused.
								// Whatever is still left in old after the loop is shut down below.
								PassiveVdnObserver obs = old.remove(vdn);
								if (obs == null)
								{
									log.debug("Creating new address observer for vdn " + vdn);
									try
									{
										LucentAddress vdnaddress = (LucentAddress)provider.getAddress(vdn);
										obs = new PassiveVdnObserver(vdnaddress, this);
										log.debug("Adding vdn observer for " + vdn + " to map");
										vdnwatchers.put(vdn, obs);
									}
									catch (Exception e)
									{
										log.warn("Exception getting vdn address: " + vdn + ": " + e.getMessage());
										// A vdn whose address could not be found sets lostone, so
										// the next refresh retries it even if the setting is
										// unchanged.
										lostone = true;
									}
								}
								else
								{
									vdnwatchers.put(vdn, obs);
								}
							}
						}
					}
					catch (Exception e)
					{
						// A range that fails to parse raises one alarm per entry text. Vdns
						// already added from that entry keep their observers.
						Alarms.addFiltered(3, INVALID_VDN + sg, INVALID_VDN, sg, null);
					}
				}
				for (String oldvdn: old.keySet())
				{
					PassiveVdnObserver obs = old.get(oldvdn);
					obs.shutdown();
				}
				// The setting is recorded only after the rebuild, so an exception above leaves the
				// next call rebuilding again.
				lastsetting = sgs.getRawValue();
			}
		}
	}
	
	/**
	 * Just means the observer died, so next tick
	 * or next regeneration call should reset it.
	 * @param name
	 */
	public void lostObserver(String name)
	{
		log.debug("lostObserver " + name);
		synchronized(locallock)
		{
			if (vdnwatchers.remove(name) != null)
			{
				log.debug("lostone=true");
				this.lostone = true;
			}
		}
	}
	
	/**
	 * Shuts down all observers and forces a refresh.
	 */
	public void lostAll()
	{
		synchronized(locallock)
		{
			for (String vdn: vdnwatchers.keySet())
			{
				PassiveVdnObserver vdnobs = vdnwatchers.get(vdn);
				// The map is cleared below, so refresh creates new observers for these vdns.
				vdnobs.shutdown();
			}
			vdnwatchers.clear();
			log.debug("lostall");
			this.lostone = true;
		}
	}

	/**
	 * Forces a refresh on the next call to refresh.
	 */
	public void forceRefresh()
	{
		synchronized(locallock)
		{
			this.lostone = true;
		}
	}
	
	/**
	 * @return Status string
	 */
	public String getStatus()
	{
		StringBuffer sb = new StringBuffer();
		synchronized(locallock)
		{
			sb.append("<tr><td><b>VDN Observers</b></td></tr><tr><td><table border=\"1\" cellpadding=\"0\" cellspacing=\"0\">");
			this.appendHeaders(sb,
				new String[]{"VDN", "In Range"});
			String key;			
			for (Iterator iter = vdnwatchers.keySet().iterator();iter.hasNext();)
			{
				key = (String)iter.next();
				sb.append("<tr>");
				this.appendCell(sb, key);
				sb.append("</tr>");
			}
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
	 * @return # of tracked
	 */
	public int getTotalCalls()
	{
		// This reads both maps without a lock, so the total is approximate while setVdn is
		// running.
		int n = 0;
		if (currentmap != null)
		{
			n += currentmap.size();
		}
		if (oldmap != null)
		{
			n += oldmap.size();
		}
		return n;
	}
}
