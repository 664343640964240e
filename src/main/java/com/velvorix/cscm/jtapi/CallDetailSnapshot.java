/*
 * Holds what is kept about a call attempt after it ends: its UCID, VDN name and number, XML,
 * direction, skill, owners and recording parties, and a reusable flag. Owners keep insertion order
 * without duplicates and are guarded by their own lock. The party list is handed out as the live
 * list.
 */
package com.velvorix.cscm.jtapi;

import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * Container class for details we'd like to keep about a call attempt, once that call attempt is over
 */
public class CallDetailSnapshot
{
	private static Logger log = Logger.getLogger(CallDetailSnapshot.class);

	private final LinkedHashSet<String> owners = new LinkedHashSet<String>();
	private ArrayList<RecordingParty> parties = new ArrayList<RecordingParty>();
	private String vdnnumber = null;
	private String vdnname = null;
	private String xml = null;
	private String skill = null;
	private UCID ucid = null;
	private boolean incoming = false;
	/**
	 * Starts true; only setReusable changes it.
	 */
	private boolean reusable = true;

	public CallDetailSnapshot(UCID ucid, String vdnname, String vdnnumber, String xml, boolean incoming)
	{
		this.ucid = ucid;
		this.vdnname = vdnname;
		this.vdnnumber = vdnnumber;
		this.xml = xml;
		this.incoming = incoming;
	}

	public void addOwner(String owner)
	{
		synchronized (this.owners) {
			log.debug("Adding owner " + owner + " to snapshot");
			this.owners.add(owner);
		}
	}
	public void addParty(RecordingParty party) 
	{
		log.debug("Adding " + party.getNumber() + " (" + party.getName() + ") to snapshot with " +
				this.parties.size() + " existing parties");
		this.parties.add(party);
	}
	public void appendXML(String xml)
	{
		// A null buffer is replaced rather than prefixed, e.g. "<a/>" then "<b/>" gives
		// "<a/><b/>".
		this.xml = (this.xml == null) ? xml : this.xml + xml;
	}
	/**
	 * Returns a copy of the owners in the order they were first added; adding an existing owner
	 * again leaves its position unchanged.
	 */
	public String[] getOwners()
	{
		synchronized (this.owners) {
			return this.owners.toArray(new String[this.owners.size()]);
		}
	}
	/**
	 * Callers get the list itself, so changes they make show up in this snapshot.
	 */
	public ArrayList<RecordingParty> getParties()
	{
		return this.parties;
	}
	public String getVdnnumber()
	{
		return vdnnumber;
	}
	public void setVdnnumber(String vdnnumber)
	{
		this.vdnnumber = vdnnumber;
	}
	public String getVdnname()
	{
		return vdnname;
	}
	public void setVdnname(String vdnname)
	{
		this.vdnname = vdnname;
	}
	public String getXml()
	{
		return xml;
	}
	public void setXml(String xml)
	{
		this.xml = xml;
	}
	public String getSkill()
	{
		return skill;
	}
	public void setSkill(String skill)
	{
		this.skill = skill;
	}
	public UCID getUcid()
	{
		return ucid;
	}
	public void setUcid(UCID ucid)
	{
		this.ucid = ucid;
	}
	public boolean isIncoming()
	{
		return incoming;
	}
	public void setIncoming(boolean incoming)
	{
		this.incoming = incoming;
	}

	public boolean isReusable()
	{
		return this.reusable;
	}
	public void setReusable(boolean reusable)
	{
		this.reusable = reusable;
	}
}
