package com.velvorix.cscm.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.testing.RunningApp;
import com.velvorix.testing.TestCalls;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;

/**
 * The running service's housekeeping: the daily purge of the time-driven thread (at
 * purge.hourofday, here the present hour) and the deleter thread's immediate deletes.
 */
public class HousekeepingTest {
	/** The alarm the purge raises once old logs are gone; the purge runs only in this test. */
	private static final String LOGPURGE = "alarms where body = 'alarms.logpurge'";

	@Test
	public void dailyPurgeDropsOldAlarmsCallsAndLogs() throws Exception {
		RunningApp.admin();
		long now = System.currentTimeMillis();
		// an alarm over a month old, a call older than the purge months (60), a log older than
		// the days logs are kept (30)
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("insert into alarms (alarmid, occurred, severity, body) values (?, ?, ?, ?)");
			qh.setInt(1, -913001);
			// 62 days is more than a month, so the purge drops this alarm.
			qh.setTimestamp(2, new Timestamp(now - 62 * 86400000L));
			qh.setInt(3, 1);
			qh.setString(4, "alarms.vacuum");
			qh.executeUpdate();
		} finally {
			qh.close();
		}
		// 62 × 31 = 1922 days, which is beyond 60 months of about 1826 days.
		long inum = TestCalls.insert(2, now - 62 * 31 * 86400000L, "2913", 913002);
		File log = new File(RunningApp.home, "logs/old913.log");
		new FileWriter(log).append("old").close();
		// 40 days exceeds the 30 days that logs are kept.
		log.setLastModified(now - 40 * 86400000L);

		try {
			// Polls for up to 90 s and resets the hour each second, so the purge still matches if
			// the clock crosses into the next hour.
			for (int i = 0; i < 90 && !exists(LOGPURGE, 0); i++) {
				CSCMProperties.getInstance().setProperty("purge.hourofday",
						Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
				Thread.sleep(1000);
			}
		} finally {
			// Setting -1 keeps the purge from running in later tests.
			CSCMProperties.getInstance().setProperty("purge.hourofday", "-1");
		}
		assertFalse(exists("alarms where alarmid = -913001", 0));
		assertFalse(exists("calls where inum = ?", inum));
		assertFalse(log.exists());
		assertTrue(exists(LOGPURGE, 0));
	}

	@Test
	public void immediateDeleteRemovesTheCall() throws Exception {
		RunningApp.admin();
		// A call from one minute ago, well inside any purge age.
		long inum = TestCalls.insert(3, System.currentTimeMillis() - 60000, "2913", 913003);
		DeleterThread.getInstance().addImmediate("2913", 913003);
		File wav = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum, ".wav");
		// Waits up to 5 s for both the file and the row to go.
		for (int i = 0; i < 50 && (wav.exists() || exists("calls where inum = ?", inum)); i++)
			Thread.sleep(100);
		assertFalse(exists("calls where inum = ?", inum));
		assertFalse(wav.exists());
	}

	/**
	 * The parameter is bound only when the clause has a ?, and callers pass 0 otherwise.
	 */
	private static boolean exists(String where, long param) throws Exception {
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("select 1 from " + where);
			if (where.contains("?"))
				qh.setLong(1, param);
			return qh.executeQuery().next();
		} finally {
			qh.close();
		}
	}
}
