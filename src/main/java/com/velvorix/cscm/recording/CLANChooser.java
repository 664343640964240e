package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SettingSemicolonList;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * class to handle selection of a CLAN for registering the softphones. This is
 * complicated by the need to avoid clans that are not functioning. If all are
 * dead, we will go with one.
 * 
 * 
 */
public class CLANChooser {
	private static Logger log = Logger.getLogger(CLANChooser.class);

	/** initially blank, as no clans are black listed */
	private static final HashMap<String, Long> badclans = new HashMap<String, Long>();

	private int counter = 0;

	/**
	 * choose a CLAN from a list. Must not be a blacklisted one.
	 * 
	 * @param clans
	 *            the list to choose from
	 * @return one not blacklisted, or failing that, any one (round robin)
	 */
	public String chooseCLAN(SettingSemicolonList clans) {
		// Allow for the case where we might have no clans
		if (clans.getNumEntries() == 0)
			return null;

		ArrayList<String> goodclans = new ArrayList<String>();
		synchronized (badclans) {
			for (int i = 0; i < clans.getNumEntries(); i++) {
				String clan = clans.getNthEntry(i);

				Long wentbadtime = badclans.get(clan);
				if (wentbadtime == null) {
					log.debug("Adding good clan " + clan);
					goodclans.add(clan);
				} else {
					// A CLAN stays blacklisted for one hour (1000 * 60 * 60 ms), then it is taken
					// off the list and tried again.
					if (System.currentTimeMillis() - wentbadtime.longValue() > 1000 * 60 * 60) {
						badclans.remove(clan);
						goodclans.add(clan);
					}
				}
			}
		}

		log.debug("counter = " + counter);
		if (goodclans.size() == 0) {
			// When every CLAN is blacklisted, the choice goes round robin over the full list
			// rather than returning nothing.
			if (counter >= clans.getNumEntries())
				counter = 0;
			return clans.getNthEntry(counter++);
		}

		// The counter is shared between the good list and the full list, so it is wrapped against
		// whichever list is in use.
		if (counter >= goodclans.size())
			counter = 0; // restart the round robin

		return goodclans.get(counter++);
	}

	/**
	 * signal that a CLAN may be a good one. If we thought it was bad, remove it
	 * from the black list.
	 * 
	 * @param clan
	 */
	public void makeGood(String clan) {
		synchronized (badclans) {
			// The recovery alarm is raised only when the CLAN was actually on the blacklist.
			if (badclans.remove(clan) != null) {
				Alarms.clearFiltered("alarms.clan.blacklisted"+clan,
						"alarms.clan.recovered", clan, "");
			}
		}
	}

	/**
	 * signal that a CLAN appears to be bad, and raise an alarm if we have not
	 * already done so.
	 * 
	 * @param clan
	 */
	public void makeBad(String clan) {
		// The alarm is raised on every call; addFiltered is relied on to avoid repeat alarms.
		Alarms.addFiltered(2, "alarms.clan.blacklisted"+clan,
				"alarms.clan.blacklisted", clan, "");

		synchronized (badclans) {
			// Re-marking a bad CLAN restarts its one-hour blacklist period.
			badclans.put(clan, new Long(System.currentTimeMillis()));
		}
	}
}
