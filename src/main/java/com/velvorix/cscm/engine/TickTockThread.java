/*
 * Runs a loop about once a second that ticks each softphone and the SSC pool, resets daily
 * counters when the day of month changes, and drops the JTAPI provider when its heartbeat goes
 * stale. Roughly once a minute it also checks for stuck ports, logs memory and counts, checks free
 * disk space, and checks KMS while encrypting. During the configured purge hour it hands the
 * purges and vacuum to a separate thread. The loop ends once exit is requested.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.Parameters;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.database.Vacuumer;
import com.velvorix.cscm.jtapi.AgentTracker;
import com.velvorix.cscm.jtapi.DirectoryLookup;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.osutils.OSUtils;
import com.velvorix.threads.WatchedThread;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Gives the phones their ticks every second.
 */
public class TickTockThread extends WatchedThread {
	public static final String PURGETHREAD = "TickTockThread";
	/**
	 * The amount of time JTAPI is allowed without responding to a CMAPI heartbeat before
	 * it gets dropped and restarted.  Seconds.
	 */
	public static final long CMAPI_TIMEOUT = 65;
	/**
	 * The amount of time JTAPI is allowed without responding to a JTAPI heartbeat before
	 * it gets dropped and restarted.  Seconds.
	 */
	public static final long JTAPI_TIMEOUT = 65;
	public static final String LOGPURGE_ALARM = "alarms.logpurge";

	private static Logger log = Logger.getLogger(TickTockThread.class);

	@Override
	public void run() {
		log.info("TickTockThread started");
		SystemBean sys = SystemBean.getInstance();

		// time marks the last minute-long pass, and starting at 0 makes the first loop do one at
		// once; lastdate of -1 means no day has been seen yet.
		long time = 0;
		long lastpurged = 0;
		int lastdate = -1;

		while (!isExitRequested()) {
			Recorder rec = sys.getRecorder();
			// no recorder while the licence is invalid
			if (rec != null)
			synchronized (SoftPhoneBank.getGlobalLock()) {
				// One timestamp is read per pass, so every phone ticked in that pass sees the same
				// time.
				long tms = System.currentTimeMillis();
				for (SoftPhone sp : rec.getSoftphones().toArray()) {
					sp.onTick(tms);
				}
			}

			SSCPool.getInstance().onTick();

			Calendar cal = Calendar.getInstance();
			// The first pass only records the day; after that a change in day number, such as 31
			// to 1, triggers the daily resets once.
			if (lastdate == -1) {
				lastdate = cal.get(Calendar.DAY_OF_MONTH);
			}
			else if (cal.get(Calendar.DAY_OF_MONTH) != lastdate) {
				if (rec != null)
					rec.getPortPools().resetDayCounts();

				SSCPool.getInstance().getUsage().resetDay();

				lastdate = cal.get(Calendar.DAY_OF_MONTH);
				SystemBean.getInstance().clearCallsToday();
				ConfigHistory.SnapshotAndClear();
			}

			// make sure we get something from Avaya at least every JTAPI_TIMEOUT seconds, or
			// drop the session and start fresh, raising an alarm
			long lastgoodJTAPI = JTAPITicklerThread.getLastGood();
			// The property is in seconds, so the default of 65 becomes 65000 ms.
			int jtapitimeout = CSCMProperties.getInt("jtapi.timeout", (int)JTAPI_TIMEOUT) * 1000;
			// A last-good value of 0 means no heartbeat has been recorded yet, so the timeout is
			// not applied.
			if (JTAPIThread.getInstance().isLinkUp() &&
					lastgoodJTAPI != 0) {
				if (System.currentTimeMillis() - lastgoodJTAPI > jtapitimeout) {
					JTAPITicklerThread.acknowledge();
					JTAPIThread.getInstance().dropProvider("alarms.jtapi.heartbeatfailed");
				}
			}

			// The block runs when more than 60000 ms have passed since time, which is reset after
			// the stuck check.
			if (System.currentTimeMillis() > time + 60000) {

				UnifyPortPoolController.getInstance().checkForStuck();

				time = System.currentTimeMillis();

				ConfigHistory.onTick();

				// Print memory and misc status to the log
				log.info(
						"Total Memory = " + Long.toString(Runtime.getRuntime().totalMemory()) + ". " +
								JTAPIThread.getCounts() + ". " +
								AgentTracker.getCounts() + ". " +
								DirectoryLookup.getCounts() + ". " +
								SSCPool.getCounts() + " " + ". VDNTracking=" +
								JTAPIThread.getInstance().getVdntracker().getTotalCalls() + ". " +
								Alarms.getCounts() + " " +
								Parameters.class.getPackage().getImplementationVersion());

				if (sys.isCallsPathValid()) {
					checkSpace(sys.getCallsPath(), 1);
				}

				// Each path has its own viability code, so a full disk on one path does not change
				// another's flag.
				if (CSCMProperties.isWindows()) {
					checkSpace(CSCMProperties.getWitnessHome().getAbsolutePath(), 2);
					checkSpace(CSCMProperties.getInstance().getProperty("windows.home", "C:\\"), 4);
				}
				else {
					checkSpace("/var", 2);
					checkSpace("/", 4);
				}
				// Purge once a day at the configured hour
				if (cal.get(Calendar.HOUR_OF_DAY) == CSCMProperties.getInt("purge.hourofday", 1) &&
						time - lastpurged > 3600000) {

					// The minute block runs about 60 times within the purge hour; requiring more
					// than 3600000 ms since the last purge lets it run only once that day.
					// Reindexing is asked for only on the first day of the month.
					lastpurged = time;

					doBackground(sys, (cal.get(Calendar.DAY_OF_MONTH) == 1));

				}

				if (sys.isEncrypting()) {
					sys.checkKMS();
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		log.info("TickTockThread exiting");
	}


	/**
	 * The heavy work runs on its own thread so the tick loop keeps its one-second pace; the vacuum
	 * comes last, after all the deletes.
	 */
	private void doBackground(final SystemBean sys, final boolean reindex) {
		// This thread is for potentially long/heavy stuff
		new Thread("1AM Thread") {
			public void run() {
				warnOfVacuum();
				purgeAlarms();
				purgeCalls(sys.getPurgeMonths());
				purgeLogs2();
				ConfigHistory.Purge();
				if (ConfigHistory.isAuditTampered(CSCMProperties.getInt("audit.checkdays", 31))) {
					if (!CSCMProperties.getBoolean("audit.suppress", false)) {
						Alarms.generateAlarm("err.confighistory.tampered", 3, null, null);
					}
					else {
						log.warn("Config history tamper alarm");
					}
				}
				DirectoryLookup.getInstance().purge();
				Vacuumer.normalVacuum(reindex);
			}
		}.start();
	}

	/**
	 * An empty or non-directory path returns early and leaves that code's viability as it was. KB
	 * are divided by 1000, so 2,500,000 KB gives 2500 MB; below the stop level (default 10) the
	 * path is marked not viable, otherwise viable with a warning below 500. The filter key
	 * includes the path so each path warns separately.
	 */
	private void checkSpace(String path, int viableCode) {
		if (path == null || path.length() == 0) {
			return;
		}

		File topdir = new File(path);
		if (!topdir.isDirectory()) {
			return;
		}

		int freeMB = (int)(OSUtils.kbFree(path)/1000);
		long warnAtMB = CSCMProperties.getLong("disk.warnAtMB", 500);
		long stopAtMB = CSCMProperties.getLong("disk.stopAtMB", 10);

		if (freeMB < stopAtMB) {
			Alarms.generateAlarm("alarms.disk.full",
					3,
					path,
					null);
			SystemBean.getInstance().setViable(viableCode, false);
		}
		else {
			SystemBean.getInstance().setViable(viableCode, true);
			if (freeMB < warnAtMB) {
				Alarms.addFiltered(1, 
						"alarms.disk.nearlyfull" + path,
						"alarms.disk.nearlyfull", 
						path, 
						Long.toString(freeMB));
			}
		}
	}

	private void warnOfVacuum() {
		SystemBean instance = SystemBean.getInstance();
		if (instance.isVacuumDue()) {
			Alarms.generateAlarm("alarms.vacuum", 
					1,
					Integer.toString(instance.getDaysSinceLastVacuum()), 
					null);
		}
	}

	/**
	 * A value of 0 or less turns call purging off; with 6, calls started more than six months
	 * before now are deleted.
	 */
	private void purgeCalls(int purgeMonths) {
		if (purgeMonths > 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -purgeMonths);

			QueryHelper qh = null;
			try {
				qh = new CSCMQueryHelper();
				qh.prepareStatement("delete from calls where startedat < ?");
				qh.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
				qh.executeUpdate();
			} catch (SQLException e) {
				Alarms.generateAlarm("err.database.purge", 3, e.getMessage(), null);
			}
			finally {
				// The helper is closed whether or not the delete failed.
				if (qh != null) {
					qh.close();
				}
			}
		}
	}

	/**
	 * Alarms that occurred more than one calendar month ago are deleted.
	 */
	private void purgeAlarms() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);

		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from alarms where occurred < ?");
			qh.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
			qh.executeUpdate();
		} catch (SQLException e) {
			Alarms.generateAlarm("err.database.purge", 3, e.getMessage(), null);
		}
		finally {
			if (qh != null) {
				qh.close();
			}
		}
	}

	private void purgeLogs2() { 
		File home = CSCMProperties.getWitnessHome();
		// The total is in bytes and reported as KB by dividing by 1000, with free MB, in a level 0
		// alarm.
		long total = purgeLogDir(new File(home, "logs"));
		total += purgeLogDir(new File(new File(home, "tomcat5525"), "logs"));

		int freeMB = (int)(OSUtils.kbFree(home)/1000);
		int delKB = (int)(total/1000);

		Alarms.generateAlarm(LOGPURGE_ALARM, 0, 
				Integer.toString(delKB), Integer.toString(freeMB));
	}

	private long purgeLogDir(File dir) { 
		long total = 0;
		File[] files = dir.listFiles();
		// Missing or unreadable directory, nothing to purge
		if (files == null) {
			return total;
		}

		// The long factors keep this from overflowing int; the default of 30 days gives
		// 2,592,000,000 ms.
		long interval = 1000L*60L*60L*24L*CSCMProperties.getInt("cscm.logkeepdays", 30);
		long deltime = System.currentTimeMillis() - interval;

		for (File f : files) {
			if (f.getName().equalsIgnoreCase("wrapper.log")) {
				continue;
			}
			// The size is read before deleting, and it is added only when the delete succeeds.
			long sz = f.length();
			if (f.lastModified() < deltime) {
				if (f.delete()) {
					total += sz;
				}
			}
		}
		return total;
	}
}
