/*
 * Holds every recording mode in a map keyed by mode name, and the constructor builds each mode in
 * turn. For each mode it assigns a license token, owner class, settings and range class, adds the
 * mode to the map, then runs init and loads its stations. A fixed logical order of mode names
 * gives each mode an ordinal; static helpers use it together with license checks to step to the
 * previous or next available mode. getRemainingCapacity subtracts the soft phones held by modes
 * that share a license token from that token's total. The reset methods pass period and day resets
 * down to each mode's usage.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.LicToken;
import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.SettingBoolean;
import com.velvorix.cscm.admin.SettingDiallable;
import com.velvorix.cscm.admin.SettingEnum;
import com.velvorix.cscm.admin.SettingInteger;
import com.velvorix.cscm.admin.SettingPassword;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.SettingString;
import com.velvorix.cscm.admin.SettingVDNRule;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class PortPools extends LinkedHashMap<String, PortMode> {
	private static Logger log = Logger.getLogger(PortPools.class);
	
	/**
	 * Mode keys; they also serve as map keys and as setting-name prefixes.
	 */
	public static final String STNBULK = "stnbulk";
	public static final String STNEXEC = "stnexec";
	public static final String MEETING = "meeting";
	public static final String MONITOR = "monitor";
	public static final String ONDEMAND = "ondemand";
	public static final String QUALITY = "quality";
	public static final String UNIFY = "unify";
	public static final String CONFERENCED = "conferenced";
	public static final String REPLAY = "replay";
	public static final String RETAIN = "retain";
	public static final String UNASSIGNED = "unassigned";
	//The following are suffixes
	public static final String BEEP_MODE = ".beepmode";
	public static final String CODEC = ".codec";
	public static final String RECORD_NO_VDN = ".recordnovdn";
	public static final String VDN_RULE = "vdnrule";
	public static final String VDN_CHOICE = "vdnchoice";
	public static final String VDN_TAG = "vdntag";
	/**
	 * The first entry of each option list is used as the default for the conferenced settings.
	 */
	public static final String[] VDNCHOICES = {"first", "last", "any"};
	public static final String[] VDNTAGOPTIONS = {"first", "last"};
	
	public static final String G711U = "g711U";
	public static final String G729A = "g729A";
	public static final String CONFERENCE = "conference";
	public static final String SERVICE_OBS = "serviceobs";
	public static final String REC_MODE = ".recordmode";
	public static final String USER_COMMAND = ".usercommand";
	public static final String CHECK_INITIATOR = ".checkinitiator";
	public static final String TIMEOUT=".timeout";
	public static final String URL=".url";
	public static final String LANGUAGE=".language";
	public static final String USERNAME=".username";
	public static final String PASSWORD=".password";
	public static final String PORTS=".ports";
	public static final String SKILL_GROUPS=".skillgroups";
	public static final String VDN_LIST=".vdns";
	public static final int DEF_MEETING_TMO = 10;
	//class names for stnrange objects
	public static final String TARGETTED_CLASS = "StnBulkStnRange";
	public static final String RECPOOL_CLASS = "RecPoolStnRange";
	public static final String ADDRESS_CLASS = "ConfStnRange";

	private Date periodstart = new Date();
	/**
	 * Aggregate usage that serves as the parent of every mode's usage except retain.
	 */
	private Usage usage = new Usage(null);
	//logical order of the port modes
	private static final String[] orderednames = {
		"ondemand", "meeting", 
		"stnbulk", "stnexec", 
		"conferenced","quality","unify", 
		"replay", "monitor", "retain"
	};
	
	/**
	 * Returns null for any n outside 0 to 9.
	 */
	public static String ordinalToKey(int n) {
		if (n >= 0 && n < orderednames.length) {
			return orderednames[n];
		} else {
			return null;
		}
	}
	
	/**
	 * Matching ignores case; a null or unlisted key gives -1.
	 */
	public static int keyToOrdinal(String key) {
		if (key == null) {
			return -1;
		} else {
			for (int i = 0; i < orderednames.length; i++) {
				if (key.equalsIgnoreCase(orderednames[i])) {
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * The switch is keyed by ordinal. Monitor depends on not being a replay server, quality and
	 * replay need licensed channels, unify needs an enterprise or standby server, and retain is
	 * never offered. Any ordinal not listed, including 0 to 4, is available.
	 */
	public static boolean modeAvailable(int n) {
		SystemBean sys = SystemBean.getInstance();
		License lic = sys.getLicense();
		switch (n) {
			case -4:
			case 8: //monitor
				return !lic.isReplayServer();
			case 5: //quality
				return lic.getQualityChans() > 0;
			case 6: //unify
				return lic.isEnterpriseServer() || lic.isStandbyServer();
			case 7: //replay
				return lic.getReplayChans() > 0;
			case 9: //retain
				return false;
		}
		return true;
	}

	/**
	 * Walks downward from the key's ordinal. For "unify" (6) it tries quality (5); without quality
	 * channels it returns "conferenced" (4). An unknown key starts at -1 and returns null at once.
	 */
	public static String prevAvailableMode(String mode) {
		int n = keyToOrdinal(mode);
		while (--n >= 0) {
			if (modeAvailable(n)) {
				return ordinalToKey(n);
			}
		}
		return null;
	}
	
	/**
	 * Walks upward. An unknown key starts at -1, so the first check is ordinal 0 and the result is
	 * "ondemand". From "replay" (7), a replay server skips monitor and never gets retain, giving
	 * null.
	 */
	public static String nextAvailableMode(String mode) {
		int n = keyToOrdinal(mode);
		while (++n < orderednames.length) {
			if (modeAvailable(n)) {
				return ordinalToKey(n);
			}
		}
		return null;
	}
	
	/**
	 * Each mode is put into the map before init and addAllStns run, and settings are added before
	 * init, so Unify can read its record mode when init is given null. Insertion order, starting
	 * with meeting and ending with stnexec, sets map iteration order; this differs from
	 * orderednames.
	 */
	public PortPools(Recorder rec) {
		PortMode rm = new PortMode(rec, MEETING, "fullchans", false, usage,
				"MeetingSPOwner");
		rm.getSettings().add(new SettingBoolean("meeting.beepmode", false));
		rm.getSettings().add(new SettingBoolean("meeting.checkinitiator", true));
		put(rm.getKey(), rm);
		rm.init("MeetingRecStnRange");
		rm.addAllStns();
		rm = new PortMode(rec, ONDEMAND, "fullchans", false, usage, "AutoAnswerRecSPOwner");
		rm.getSettings().add(new SettingBoolean("ondemand.beepmode", false));
		rm.getSettings().add(new SettingEnum("ondemand.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingBoolean("ondemand.checkinitiator", true));
		put(rm.getKey(), rm);
		rm.init("RecPoolStnRange");
		rm.addAllStns();
		rm = new PortMode(rec, QUALITY, "qualitychans", false, usage, "QualityRecSPOwner");
		rm.getSettings().add(new SettingBoolean("quality.beepmode", false));
		rm.getSettings().add(new SettingEnum("quality.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingSemicolonList("quality.url", "", 1, 200000));
		rm.getSettings().add(new SettingString("quality.username", "", 1, 100));
		rm.getSettings().add(new SettingPassword("quality.password", "", 1, 100));
		put(rm.getKey(), rm);
		rm.init("PortRange");
		rm.addAllStns();
		rm = new PortMode(rec, REPLAY, "replaychans", false, usage, "ReplaySPOwner");
		put(rm.getKey(), rm);
		rm.init("PooledStnRange");
		rm.addAllStns();
		rm = new PortMode(rec, MONITOR, "monchans", false, usage, "MonitorSPOwner");
		rm.getSettings().add(new SettingEnum("monitor.codec", G729A, new String[]{G711U, G729A}));
		put(rm.getKey(), rm);
		rm.init("PooledStnRange");
		rm.addAllStns();
		// Retain has no license token and no parent usage, and its stations come only from the
		// properties file.
		rm = new PortMode(rec, RETAIN, null, false, null, "RetainSPOwner");
		put(rm.getKey(), rm);
		rm.init("StnRange");
		// Clears ranges loaded from the database so only the configured retain number remains.
		rm.getStnPool().wipe();	//wipe anything configured in the database and set from properties file
		String retainport = CSCMProperties.getInstance().getProperty("execmode.retainnumber");
		try {
			if (retainport != null && retainport.length() > 0) {
				StnRange rng = new StnRange();
				rng.init(null,retainport, null);
				// Passed as not yet in the pool, so the range is added to the pool and logged in
				// config history.
				rm.addStnRange(rng, false, null);
			}
		} catch (Exception e) {
			log.error("error setting retain port to " + retainport + ": " + e.getMessage());
		}
		// A null owner class and null range class here leave both to be derived from
		// unify.recordmode.
		rm = new PortMode(rec, UNIFY, "fullchans", false, usage, null);
		rm.getSettings().add(new SettingBoolean("unify.beepmode", false));
		rm.getSettings().add(new SettingEnum("unify.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingEnum("unify.recordmode", "serviceobs", new String[]{PortPools.CONFERENCE, PortPools.SERVICE_OBS}));
		rm.getSettings().add(new SettingBoolean("unify.recordnovdn", true));
		rm.getSettings().add(new SettingVDNRule("unify.vdnrule", false));
		put(rm.getKey(), rm);
		rm.init(null);
		rm.addAllStns();
		rm = new PortMode(rec, PortPools.CONFERENCED, "fullchans", true, usage, "ConfRecSPOwner");
		rm.getSettings().add(new SettingBoolean("conferenced.beepmode", false));
		rm.getSettings().add(new SettingEnum("conferenced.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingBoolean("conferenced.recordnovdn", true));
		rm.getSettings().add(new SettingVDNRule("conferenced.vdnrule", false));
		rm.getSettings().add(new SettingEnum("conferenced.vdnchoice", PortPools.VDNCHOICES[0], PortPools.VDNCHOICES));
		rm.getSettings().add(new SettingEnum("conferenced.vdntag", PortPools.VDNTAGOPTIONS[0], PortPools.VDNTAGOPTIONS));
		rm.getSettings().add(new SettingInteger("conferenced.ports", 0, 0, 10000));
		rm.getSettings().add(new SettingInteger("conferenced.warninglevel", 1, 0, 1000));
		rm.getSettings().add(new SettingSemicolonList("conferenced.skillgroups", "", 0, 200000));
		rm.getSettings().add(new SettingSemicolonList("conferenced.vdns", "", 0, 200000));
		put(rm.getKey(), rm);
		rm.init("ConfStnRange");
		rm.addAllStns();
		rm = new PortMode(rec, STNBULK, "fullchans", true, usage, "StnModeServObsSPOwner");
		rm.getSettings().add(new SettingBoolean("stnbulk.beepmode", false));
		rm.getSettings().add(new SettingEnum("stnbulk.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingDiallable("stnbulk.usercommand", "", 0, 10));
		rm.getSettings().add(new SettingBoolean("stnbulk.recordnovdn", true));
		rm.getSettings().add(new SettingVDNRule("stnbulk.vdnrule", false));
		put(rm.getKey(), rm);
		rm.init("StnBulkStnRange");
		rm.addAllStns();
		rm = new PortMode(rec, STNEXEC, "execchans", true, usage, "StnModeServObsSPOwner");
		rm.getSettings().add(new SettingEnum("stnexec.beepmode", "false", new String[]{"true","false","afterretain"}));
		rm.getSettings().add(new SettingEnum("stnexec.codec", G729A, new String[]{G711U, G729A}));
		rm.getSettings().add(new SettingDiallable("stnexec.usercommand", "**7", 1, 10));
		put(rm.getKey(), rm);
		rm.init("RecStnRange");
		rm.addAllStns();
	}
	
	/**
	 * rm must have a non-null token. Every mode sharing the token is subtracted, rm included. For
	 * execchans the total comes from all recording channels and fullchans modes also count: with
	 * 100 channels, fullchans modes holding 30 and stnexec holding 10, the result is 60.
	 */
	public int getRemainingCapacity(License lic, PortMode rm) {
		//First, how many chans of this type remain,
		String token = rm.getWhichToken();
		LicToken lt = (LicToken) lic.getTokens().get(token);
		int avail;
		if (token.equalsIgnoreCase("execchans")) { //special case!
			avail = lic.getTotalRecChans();
		} else {
			avail = lt.getValue();
		}
		//Now, subtract all the ones used by other modes
		for (String nextMode: this.keySet()) {
			PortMode mode = this.get(nextMode);
			if (mode.getWhichToken() != null) {
				if (mode.getWhichToken().equals(token)
					//special case! fullchans count against execchans
					|| (mode.getWhichToken().equals("fullchans") && token.equalsIgnoreCase("execchans"))) {
						avail -= mode.getCapacity();
				}
			}
		}
		return avail;
	}

	/**
	 * Looks up by logical ordinal rather than map position, and returns null for an ordinal
	 * outside the list.
	 */
	public PortMode getLogicallyOrdered(int n) {
		String key = PortPools.ordinalToKey(n);
		return key == null ? null : get(key);
	}

	public Date getPeriodstart() {
		return periodstart;
	}

	/**
	 * Starts a new period and resets period usage on the aggregate, on each mode and on the SSC
	 * pool.
	 */
	public void resetPeriodstart() {
		periodstart = new Date();
		usage.resetPeriod();
		for (String s: super.keySet()) {
			PortMode rm = get(s);
			rm.getUsage().resetPeriod();
		}
		SSCPool.getInstance().getUsage().resetPeriod();
	}
	
	/**
	 * Resets day counts on the aggregate and each mode; the SSC pool is not reset here.
	 */
	public void resetDayCounts() {
		usage.resetDay();
		for (String s: super.keySet()) {
			PortMode rm = get(s);
			rm.getUsage().resetDay();
		}
	}
	
	/**
	 * Counts in map insertion order, so 0 gives meeting and 1 gives ondemand; an nth past the end
	 * returns null.
	 */
	public PortMode getNthPortMode(int nth) {
		for (String s: this.keySet()) {
			PortMode rm = get(s);
			if (nth-- == 0) {
				return rm;
			}
		}
		return null;
	}
}
