/*
 * Runs one singleton thread that keeps one SkillGroupObserver per skill group named in the
 * "conferenced.skillgroups" setting. Once a minute, while the link is up, refresh compares the raw
 * setting with the last one applied. It rebuilds the map when the setting changed or when lostone
 * records an earlier failure or loss. Observers are carried over from the old map, or created for
 * addresses that are ACDAddress. Observers no longer listed are shut down unless a range records
 * them. addRecordedSkill, removeRecordedSkill and lostObserver change the map under the same lock,
 * and getStatus renders it as HTML table rows.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.threads.WatchedThread;

import java.util.HashMap;
import java.util.Iterator;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcenter.Agent;

import org.apache.log4j.Logger;

public class AgentTracker extends WatchedThread
{
	private static Logger log = Logger.getLogger(AgentTracker.class);

	public final static String INVALID_SKILL_GROUP = "alarms.jtapi.invalidskill";
	public final static String NOT_A_SKILL_GROUP = "alarms.jtapi.notaskill";
	public final static String DUPLICATE_SKILL = "alarms.jtapi.dupskill";

	private HashMap<String,SkillGroupObserver> skillgroupwatchers = new HashMap<String,SkillGroupObserver>();
	private String lastsetting = "";
	/**
	 * Forces the next refresh to rebuild even if the setting text is unchanged; set after any
	 * failed entry, a lost observer or a skill no longer recorded.
	 */
	private boolean lostone = false;
	private static AgentTracker theInstance;


	public static String getCounts()
	{
		return "AgentTrack: skillgroupwatchers x "+getInstance().skillgroupwatchers.size();
	}

	public static synchronized AgentTracker getInstance()
	{
		if (theInstance == null) {
			theInstance = new AgentTracker();
		}
		return theInstance;
	}

	private AgentTracker()
	{
	}

	@Override
	public void run()
	{
		log.debug("AgentTracker Thread Started");
		long lastTime = 0;
		// Sleeps one second at a time so an exit request is seen quickly, but refreshes at most
		// every 60000 ms. lastTime starts at 0, so the first pass refreshes as soon as the link is
		// up.
		while (! isExitRequested()) {
			try {
				Thread.sleep(1000);
				if ((System.currentTimeMillis() - lastTime) < 60000) continue;

				lastTime = System.currentTimeMillis();

				if (! JTAPIThread.getInstance().isLinkUp()) continue;

				refresh((SettingSemicolonList)JTAPIThread.getInstance().getPm().getSettings().get("conferenced.skillgroups"), JTAPIThread.getProvider());

			} catch (InterruptedException e) {
			}
		}

		log.debug("AgentTracker Thread ending");
	}

	public void refresh(SettingSemicolonList sgs, Provider provider)
	{
		String rawValue = sgs.getRawValue();

		// lastsetting starts as "", so an empty setting does nothing until lostone is set.
		if (!lastsetting.equals(rawValue) || lostone) {
			synchronized (this) {
				HashMap<String,SkillGroupObserver> old = skillgroupwatchers;
				lostone = false;
				skillgroupwatchers = new HashMap<String,SkillGroupObserver>();

				for (String sg : sgs.getEntries()) {

					// Each semicolon entry is expanded by StnRange into one or more group names,
					// and each name is handled on its own.
					StnRange tmp = new StnRange();
					try {
						tmp.init(null, sg, null);
						for (int j = 0 ; j < tmp.size() ; j++) {
							String grp = tmp.getNthString(j);

							SkillGroupObserver obs = null;
							try {
								if (skillgroupwatchers.get(grp) != null) {
									// already watching this skill
									Alarms.addFiltered(1, DUPLICATE_SKILL + grp, DUPLICATE_SKILL, grp, null);
								} else {
									// Taking a reused observer out of old keeps it from being shut
									// down in the cleanup loop below.
									obs = old.remove(grp);
									if (obs == null) {
										log.debug("Creating new address observer for skill group " + grp);
										LucentAddress asg = (LucentAddress) provider.getAddress(grp);
										if (asg instanceof ACDAddress) {
											// Addresses that are not ACD addresses raise an alarm
											// and set lostone, so they are tried again on the next
											// refresh.
											obs = getSkillGroupObserver(grp, asg, null);
										} else {
											Alarms.addFiltered(3, "alarms.jtapi.observer"+grp, "alarms.jtapi.observer", grp, NOT_A_SKILL_GROUP);
											lostone = true;
											obs = null;
										}
									}
									if (obs != null) {
										log.debug("Adding skill group observer for " + grp + " to map");
										skillgroupwatchers.put(grp, obs);
									}
								}

							} catch (Exception e) {
								// An observer obtained before the failure is shut down so it is
								// not left running outside the map.
								if (obs != null) obs.quickshutdown();
								log.error("Skill group error: " + e.getMessage());
								Alarms.addFiltered(3, INVALID_SKILL_GROUP + grp, INVALID_SKILL_GROUP, grp, null);
								lostone = true;
							}
						}
					} catch (Exception e) {
						log.error("Skill group definition error: " + e.getMessage());
						Alarms.addFiltered(3, INVALID_SKILL_GROUP + sg, INVALID_SKILL_GROUP, sg, null);
						lostone = true;
					}

				}

				// now look for any in old which did not appear in the new list.
				Iterator<String> iter = old.keySet().iterator();
				while (iter.hasNext()) {
					String sg = iter.next();
					SkillGroupObserver obs = old.get(sg);
					// Unlisted groups are kept while a range records them; removeRecordedSkill
					// clears that, after which the next refresh shuts them down.
					if (obs.getRecordedRng() == null) {
						obs.quickshutdown();
					} else {
						log.debug("Preserving skill group observer for recorded skill " + sg);
						skillgroupwatchers.put(sg, obs);
					}
				}

				// After this, a refresh with the same text and lostone false does nothing.
				lastsetting = sgs.getRawValue();
			}
		}
	}

	/**
	 * Creates the observer, seeds it and JTAPIThread with the agents already logged on, and stores
	 * it in the map. Both callers hold the lock on this.
	 */
	private SkillGroupObserver getSkillGroupObserver(String grp, LucentAddress asg, ConfStnRange rng)
	throws ResourceUnavailableException, MethodNotSupportedException
	{

		SkillGroupObserver obs = new SkillGroupObserver(grp, asg);
		obs.setRecorded(rng);
		Agent[] agents = ((ACDAddress)asg).getLoggedOnAgents();
		if (agents == null) {
			// no one logged on at the moment
		} else {
			for (Agent agent: agents) {
				JTAPIThread.getInstance().agentLoggedIn(agent.getAgentID(), agent.getAgentTerminal().getName(), grp, rng);
				obs.agentLoggedIn(agent.getAgentID(), agent.getAgentTerminal().getName());
			}
		}

		this.skillgroupwatchers.put(grp, obs);
		return obs;
	}

	/**
	 * Returns false only when the observer cannot be created, after raising an INVALID_SKILL_GROUP
	 * alarm.
	 */
	public boolean addRecordedSkill(LucentAddress skill, ConfStnRange rng)
	{
		synchronized (this) {
			SkillGroupObserver skillobs = this.skillgroupwatchers.get(skill.getName());

			if (skillobs != null) {
				// we already are tracking this skill
				skillobs.setRecorded(rng);
			} else {

				try {
					getSkillGroupObserver(skill.getName(), skill, rng);
				} catch (Exception e) {
					log.error("addRecordedSkill error", e);
					Alarms.addFiltered(3, INVALID_SKILL_GROUP + skill.getName(), INVALID_SKILL_GROUP, skill.getName(), null);
					return false;
				}
			}
		}
		return true;
	}

	public void removeRecordedSkill(String skill)
	{
		synchronized (this) {
			SkillGroupObserver skillobs = this.skillgroupwatchers.get(skill);
			if (skillobs != null) {
				skillobs.setRecorded(null);
				JTAPIThread.getInstance().removeSkill(skill);
				// Forces the next refresh, which shuts the observer down unless the setting still
				// lists the group.
				this.lostone = true;
			}
		}
	}

	public void lostObserver(String name)
	{
		synchronized (this) {
			// lostone is set only if the name was tracked, so the next refresh recreates a listed
			// group.
			if (this.skillgroupwatchers.remove(name) != null) {
				this.lostone = true;
			}
		}
	}
	public void lostAll()
	{
		try {
			synchronized (this) {
				// The loop removes nothing itself; it ends only once each shutdown() call has
				// taken its entry out of the map.
				while (this.skillgroupwatchers.size() > 0) {
					String skillgroup = this.skillgroupwatchers.keySet().iterator().next();
					SkillGroupObserver skillobs = this.skillgroupwatchers.get(skillgroup);
					skillobs.shutdown();
				}
			}
		} catch (Exception e) {
			log.error("lostAll threw", e);
		}
	}
	
	public String getStatus()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (this) {
			sb.append("<tr><td><b>Skill Group Watchers</b></td></tr><tr><td><table border=\"1\" cellpadding=\"1\" cellspacing=\"0\">");
			appendHeaders(sb,
				new String[] { "Address", "Part of Target?", "Logged on"
			});
	
			Iterator<String> iter = this.skillgroupwatchers.keySet().iterator();
			sb.append("<tr>");
			while (iter.hasNext()) {
				String key = iter.next();
				appendCell(sb, key);
				SkillGroupObserver obs = this.skillgroupwatchers.get(key);
				ConfStnRange rng = obs.getRecordedRng();
	
				appendCell(sb, rng == null ? "-" : rng.getName());
	
				appendCell(sb, obs.getAgents());
			}
			sb.append("</tr>");
			sb.append("</table></td></tr>");
		}
		return sb.toString();
	}

	private void appendHeaders(StringBuffer sb, String[] headers)
	{
		sb.append("<tr>");
		for (String header: headers) {
			appendCell(sb, header);
		}
		sb.append("</tr>");
	}

	/**
	 * Empty or null values become a non-breaking space so the cell still shows.
	 */
	private void appendCell(StringBuffer sb, String val)
	{
		sb.append("<td>");
		if (val != null && val.length() > 0) {
			sb.append(val);
		} else {
			sb.append("&nbsp;");
		}
		sb.append("</td>");
	}

}
