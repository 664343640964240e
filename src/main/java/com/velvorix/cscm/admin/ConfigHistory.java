/*
 * Records configuration and audit events as rows in the confighistory table, each with a
 * sequential id and an MD5 checksum over its fields, and reads them back to verify the trail or to
 * total pool usage. Constructing an instance takes the next id from a static counter, stamps the
 * time and queues an AuditJob, which computes the checksum and inserts the row. The counter is
 * seeded once from the table's highest id and checked against a value that onTick persists, so
 * rows removed from the end are noticed when the counter is first seeded. isAuditTampered and
 * getUsage walk rows in id order, require each id to be one more than the previous one, and
 * recompute every checksum.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.database.DBMaker;
import com.velvorix.cscm.recording.AccumulatedUsage;
import com.velvorix.cscm.recording.PeakPool;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.QueuedJobThreadPool;
import com.velvorix.util.database.QueryHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A table listing all configuration changes made to the system.
 */
public class ConfigHistory {

	private static Logger log = Logger.getLogger(ConfigHistory.class);

	/**
	 * One-letter codes stored in cfgtype. OLD_RECORDS groups the four range-based codes, whose
	 * rows keep the pool, base, size and digit columns and whose checksum leaves out the details
	 * text.
	 */
	public final static String CFG_SNAPSHOT = "s";
	public final static String CFG_ADDITION = "a";
	public final static String CFG_DELETION = "d";
	public final static String CFG_QUALITY = "q";
	public final static String OLD_RECORDS = "sadq";
	public final static String CFG_SEARCH = "f";
	public final static String CFG_REPLAY = "r";
	public final static String CFG_CONFIG = "c";
	public final static String CFG_MONITOR = "m";
	public final static String CFG_LOGIN = "l";
	public final static String CFG_LOGINATTEMPT = "x";
	public final static String CFG_PASSWORDCHANGE = "p";
	public final static String CFG_LICENSE = "z";
	public final static String CFG_CALLDELETION = "y";
	public final static String CFG_PORTRESET = "b";
	public final static String CFG_NEWUSER = "n";
	public final static String CFG_REMOVEUSER = "w";


	/**
	 * Table and column names shared by the DDL, the insert in AuditJob and the reading queries, so
	 * a rename here changes all of them together.
	 */
	public final static String TABLENAME = "confighistory";
	public final static String QCM_POOL = "qcm";
	public final static String STN_OR_QUALITY="stnorquality";
	/**
	 * Name of the setting through which onTick persists the last issued id.
	 */
	public final static String OBSCURE_SETTING = "switch.passwd";

	public final static String FIELD_TIMESTAMP = "cfgtimestamp";
	public final static String FIELD_USERNAME = "username";
	public final static String FIELD_ID = "cfgid";
	public final static String FIELD_CHECK = "checksum";
	public final static String FIELD_POOL = "pool";
	public final static String FIELD_BASE = "base";
	public final static String FIELD_SIZE = "size";
	public final static String FIELD_NUMDIGITS = "numdigits";
	public final static String FIELD_TYPE = "cfgtype";
	public final static String FIELD_DETAILS = "details";


	/**
	 * Per-record values captured at construction and read later by AuditJob on the queue thread;
	 * id and timestamp are set while creationlock is held.
	 */
	private int id;
	private StnRange stnrange;
	private String type;
	private String username;
	private Timestamp timestamp;
	private String detail;

	/**
	 * List of all numbers included in the quality log channels.
	 */
	private static TreeSet<String> qualitystns = new TreeSet<String>();


	/**
	 * Create the table where the configuration history is written
	 */
	public static void CreateTable(Statement stmt, boolean oldstyle) throws SQLException
	{
		// With oldstyle true the details column is left out; the insert in AuditJob names that
		// column.
		String sql = "CREATE TABLE " + TABLENAME + " ( " +
			FIELD_ID + " SERIAL NOT NULL, " +
			FIELD_TIMESTAMP + " TIMESTAMPTZ, " +
			FIELD_USERNAME + " VARCHAR(50), " +
			FIELD_POOL + " VARCHAR(100), " +
			FIELD_BASE + " INT8 NOT NULL, " +
			FIELD_SIZE + " INT8 NOT NULL, " +

			FIELD_NUMDIGITS + " INT4 NOT NULL, " +

			FIELD_TYPE + " VARCHAR(5), " +
			(oldstyle ? "" : FIELD_DETAILS + " TEXT, ") +
			FIELD_CHECK + " VARCHAR(50), " +
			"CONSTRAINT " + TABLENAME + "_pkey PRIMARY KEY (" + FIELD_ID + "))";
		stmt.execute(sql);
		// The timestamp index serves the range lookups in isAuditTampered, getUsage and Purge.
		stmt.execute("CREATE INDEX " + TABLENAME + "_" + FIELD_TIMESTAMP + " ON " + TABLENAME + "(" + FIELD_TIMESTAMP + ")");
	}

	/**
	 * Highest id issued so far; -1 means it has not yet been seeded from the table, which
	 * getNextID does on first use.
	 */
	private static int lastId = -1;

	/**
	 * Return prop determining if usage history should be recorded.
	 */
	public static boolean isEnabled()
	{
		// Defaults to false when the usage.reporting property is absent.
		return CSCMProperties.getBoolean("usage.reporting", false);
	}


	/**
	 * Adds a record of the current state of the machine configuration to the usage table in the
	 * database. Any existing list is blown away.
	 */

	public static synchronized void SnapshotAndClear()
	{
		// Writes one snapshot row per station range of every port pool, in logical pool order;
		// nothing is written when reporting is disabled or no recorder exists.
		if (!isEnabled()) return;
		Recorder rec = SystemBean.getInstance().getRecorder();
		if (rec == null) return;
		PortPools pools = rec.getPortPools();
		for (int i=0; i< pools.size(); i++)
		{
			ArrayList<StnRange> rngs = pools.getLogicallyOrdered(i).getStnPool().stnRanges;
			for (StnRange rng : rngs)
			{
				new ConfigHistory(rng, CFG_SNAPSHOT, null, null);
			}

			//any finer planned adjustments are included in the snapshot; the number of
			//numbers in the pool equals the peak
			qualitystns.clear();
		}
	}

	/**
	 * Setting that holds the persisted last id, and the id it last held; both are loaded lazily by
	 * getLastSnappedReady.
	 */
	private static SettingPassword snaplast;
	private static int lastsnappedid = -1;

	/** Persists the last issued id when it has advanced since the last save. **/
	public static void onTick()
	{
		// Saves lastId only when it has grown. For example, with lastsnappedid 40 and lastId 43 it
		// writes "43" and sets lastsnappedid to 43; a second tick with no new records writes
		// nothing.
		getLastSnappedReady();
		if (lastId > lastsnappedid)
		{
			snaplast.setRawValue(Integer.toString(lastId), null);
			lastsnappedid = lastId;
		}
	}

	private static void getLastSnappedReady()
	{
		if (snaplast == null)
		{
			snaplast = new SettingPassword(OBSCURE_SETTING,"0",0,200000);
			// A stored value that cannot be parsed counts as 0, which getNextID treats as a
			// missing saved id.
			try { lastsnappedid = Integer.parseInt(snaplast.getValue()); }
			catch (NumberFormatException nfe) { lastsnappedid = 0; }
		}
	}

	/**
	 * Checks the audit records of the given number of days for gaps in the ids and checksum mismatches.
	 */
	public static boolean isAuditTampered(int daysback)
	{
		Date to = new Date(System.currentTimeMillis());
		// The window starts daysback whole days ago; for example, 7 gives 7 × 86400000 = 604800000
		// ms before now.
		Date from = new Date(System.currentTimeMillis() - 86400000L * daysback);
		QueryHelper qh = null;
		boolean istampered = false;
		try {
			ResultSet rs;
			qh = new CSCMQueryHelper();
            // The newest id older than the window is the baseline, so the first row in the window
            // must follow it directly; with no older row the baseline is 0 and ids must start at
            // 1. Because the walk starts from this baseline, purging the oldest rows does not show
            // as a gap.
            qh.prepareStatement("select " + FIELD_ID + " from " + TABLENAME + " where " + FIELD_TIMESTAMP
				+ " < ? order by " + FIELD_ID + " desc limit 1");
            qh.setTimestamp(1, new Timestamp(from.getTime()));
            rs = qh.executeQuery();
			int prevId;
			if (rs.next())
			{
				prevId = rs.getInt(1);
			}
			else
			{
				prevId = 0;
			}

			qh.prepareStatement("select * from " + TABLENAME + " where (" + FIELD_ID + ">?) AND (" + FIELD_TIMESTAMP
				+ " < ?) order by " + FIELD_ID + " asc");
            qh.setInt(1, prevId);
			qh.setTimestamp(2, new Timestamp(to.getTime()));

			rs = qh.executeQuery();
            while (rs.next())
            {
				int id = rs.getInt(FIELD_ID);

				// With baseline 10 and rows 11, 12 and 14, a gap is logged at 14; checking
				// continues, so every gap and checksum mismatch in the window is logged.
				if (id != prevId + 1)
				{
					log.error("Audit trail gap before cfgid=" + id);
					istampered = true;
				}
				prevId = id;

				if (isTampered(id, rs))
				{
					log.error("Audit trail comprised at cfgid=" + id);
					istampered = true;
				}
			}

		}
			catch (SQLException e)
			{
				log.fatal("sql exception getting usage details: " + e.getMessage());
				// Any failure to read the trail makes the method return true.
				istampered = true;
			}
			catch (Exception e) {
				log.error("Exception checking audit records:",e);
				istampered = true;
			}
		finally {
			if (qh != null) qh.close();
		}
		return istampered;
	}

	private static boolean isTampered(int id, ResultSet rs)	throws SQLException
	{
		// Range-based codes rebuild the StnRange from the stored pool, base, size and digit
		// columns and hash without details; all other codes hash with no range and with the
		// details column.
		String type = rs.getString(FIELD_TYPE);

		StnRange stns = new StnRange();

		String check;
		if (OLD_RECORDS.indexOf(type) != -1)
		{
			stns.init(rs.getString(FIELD_POOL),
				rs.getLong(FIELD_BASE),
				rs.getLong(FIELD_SIZE),
				null,
				rs.getInt(FIELD_NUMDIGITS),
				true,-1);

			check = GetCheckValue(id,stns,type,rs.getString(FIELD_USERNAME),rs.getTimestamp(FIELD_TIMESTAMP), null);
		}
		else
		{
			check = GetCheckValue(id,null,type,rs.getString(FIELD_USERNAME),rs.getTimestamp(FIELD_TIMESTAMP),rs.getString(FIELD_DETAILS));
		}

		String dbval = rs.getString(FIELD_CHECK);
		// The stored hash must equal the recomputed one exactly; a null stored checksum counts as
		// tampered.
		if (check.equals(dbval)) return false;
		return true;
	}

	/**
	 * Record a quality monitored number range once, adding a history entry when usage reporting is enabled.
	 */
	public static void QualityMonitoring(StnRange stnrng)
	{
		// Ranges are deduplicated by base string, so a second range with the same base is ignored
		// even if its size differs; the set is updated even when reporting is disabled.
		String stn = stnrng.getBaseString();
		if (!qualitystns.contains(stn))
		{
			qualitystns.add(stn);
			if (isEnabled()) new ConfigHistory(stnrng,CFG_QUALITY,null,null);
		}
	}




	/**
	 * Get the accumulated usage details between the given time limits.
	 *
	 * @throws ConfigHistoryException if records were deleted or tampered with
	 */
	public static ArrayList<AccumulatedUsage> getUsage(Date from, Date to)
		throws ConfigHistoryException
	{
		ArrayList<AccumulatedUsage> usages = new ArrayList<AccumulatedUsage>();
		HashMap<String, PeakPool> poolmap = new HashMap<String, PeakPool>();
		QueryHelper qh = null;
		try {
			ResultSet rs;
			qh = new CSCMQueryHelper();
            // Same id-continuity walk as isAuditTampered, but the first gap or checksum mismatch
            // aborts with an exception instead of being logged.
            qh.prepareStatement("select " + FIELD_ID + " from " + TABLENAME + " where " + FIELD_TIMESTAMP
				+ " < ? order by " + FIELD_ID + " desc limit 1");
            qh.setTimestamp(1, new Timestamp(from.getTime()));
            rs = qh.executeQuery();
			int prevId;
			if (rs.next())
			{
				prevId = rs.getInt(1);
			}
			else
			{
				prevId = 0;
			}

			qh.prepareStatement("select * from " + TABLENAME + " where (" + FIELD_ID + ">?) AND (" + FIELD_TIMESTAMP
				+ " < ?) order by " + FIELD_ID + " asc");
            qh.setInt(1, prevId);
			qh.setTimestamp(2, new Timestamp(to.getTime()));

			rs = qh.executeQuery();
            while (rs.next())
            {
				int id = rs.getInt(FIELD_ID);
				if (id != prevId + 1)
				{
					throw new ConfigHistoryException("err.confighistory.recordsdeleted");
				}
				prevId = id;

				String type = rs.getString(FIELD_TYPE);
				boolean wanted = false;

				StnRange stns = new StnRange();

				// Only range-based records add to usage; other event types are still checked for
				// gaps and checksums but otherwise skipped.
				if (OLD_RECORDS.indexOf(type) != -1)
				{
					stns.init(rs.getString(FIELD_POOL),
						rs.getLong(FIELD_BASE),
						rs.getLong(FIELD_SIZE),
						null,
						rs.getInt(FIELD_NUMDIGITS),
						true,-1);
					wanted = true;
				}

				if (isTampered(id, rs))
				{
					log.error("Audit trail comprised at cfgid=" + id);
					throw new ConfigHistoryException("err.confighistory.tampered");
				}

				if (wanted)
				{
					//map the stnranges for each pool into a hashtable of peakpools
					String poolname = stns.getPool();
					// Ranges with no pool are gathered under the qcm key.
					if (poolname == null) poolname = QCM_POOL;
					PeakPool pp = poolmap.get(poolname);
					if (pp == null)
					{
						pp = new PeakPool(poolname,"");
						poolmap.put(poolname, pp);
					}

					//add and remove to the summarized stnradngespool
					if (type.equalsIgnoreCase(CFG_QUALITY) || type.equalsIgnoreCase(CFG_SNAPSHOT) || type.equalsIgnoreCase(CFG_ADDITION))
					{
						//any finer planned adjustments are included in the snapshot; the number of
						//numbers in the pool equals the peak
						pp.addStnRange(stns);
					}
					else if (type.equalsIgnoreCase(CFG_DELETION))
					{
						// The text before the first dot of the pool name selects the PortMode, so
						// pool "abc.x" looks up "abc"; a deletion is applied only when that mode
						// exists and is not in station mode.
						String recmode = stns.getPool().substring(0,stns.getPool().indexOf("."));
						if (recmode == null)
						{
							log.error("recmode=null");
						}
						else
						{
							PortMode pm = SystemBean.getInstance().getRecorder().getPortPools().get(recmode);
							if (pm != null && (! pm.isStnmode()))
							{
								pp.removeStnRange(stns.getBase(), stns.getNumdigits());
							}
						}
					}
				}
            }
			//combine the station bulk and quality pools into a single peak
			PeakPool pp = new PeakPool(STN_OR_QUALITY,"");
			// Station bulk ranges are copied first, then each qcm range not already included is
			// added, so a number in both pools is counted once. The combined stnorquality entry is
			// emitted even when both pools are empty.
			PeakPool singlepp = poolmap.get("stnbulk.target");
			if (singlepp != null)
			{
				for (StnRange stnRange : singlepp.stnRanges)
					{
						pp.addStnRange(stnRange);
					}
			}
		   singlepp = poolmap.get(QCM_POOL);
			if (singlepp != null)
			{
				for (StnRange stnRange : singlepp.stnRanges)
					{
						if (! pp.includes(stnRange))
						{
							pp.addStnRange(stnRange);
						}
					}
			}
			usages.add(new AccumulatedUsage(
				STN_OR_QUALITY,
				pp.getPeak(),
				pp.ListStns()));

			for (String s : poolmap.keySet())
			{
				// Remaining pools are reported under the part of the name before the first dot, so
				// "stn.local" becomes "stn"; only pools whose name starts with "stn" carry their
				// station list.
				if (! s.startsWith("quality") && ! s.equals(QCM_POOL) && ! s.equals("stnbulk.target"))
				{
					pp = poolmap.get(s);
					usages.add(new AccumulatedUsage(
						s.substring(0,s.indexOf(".")),
						pp.getPeak(),
						s.startsWith("stn") ? pp.ListStns() : null));
				}
			}
		}
			catch (SQLException e)
			{
				// SQL failures are logged and the usages built so far are returned; any other
				// exception, including a ConfigHistoryException thrown above, is rethrown as a
				// ConfigHistoryException carrying its message.
				log.fatal("sql exception getting usage details: " + e.getMessage());
			}
			catch (Exception e) { throw new ConfigHistoryException(e.getMessage()); }
		finally {
			if (qh != null) qh.close();
		}
		return usages;
	}



	public static synchronized void Purge()
	{
		Calendar cal = Calendar.getInstance();
		// Deletes rows older than audit.purgemonths months, 13 by default; a database error raises
		// an alarm instead of propagating.
		cal.add(Calendar.MONTH, -CSCMProperties.getInt("audit.purgemonths", 13));
		QueryHelper qh = null;

		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from " + TABLENAME +
				" where " + FIELD_TIMESTAMP + " < ?");
			qh.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
			qh.executeUpdate();
		} catch (SQLException e) {
			Alarms.generateAlarm("err.database.purge", 3, e.getMessage(), null);
			return;
		}
		finally {
			if (qh != null) qh.close();
		}

	}


	/**
	 * On the first call, seeds lastId from the highest id in the table and compares it with the
	 * persisted value. For example, a table maximum of 41 with 45 saved logs tampering, raises an
	 * alarm unless audit.suppress is set, and continues from 45, so the next id is 46.
	 */
	private static synchronized int getNextID() {
		if (lastId == -1)
		{
			QueryHelper qh = null;
			try {
				qh = new CSCMQueryHelper();
				ResultSet rs = qh.executeQuery("select " + FIELD_ID + " from " + TABLENAME + " order by "
					+ FIELD_ID + " desc limit 1");

				if (rs.next())
				{
					lastId = rs.getInt(1);
				}
				else
				{
					lastId = 0;
				}

				//compare the highest id in the table with the last saved id to detect removed records
				getLastSnappedReady();
				// A saved value of 0 on a database that was not freshly created means the
				// persisted id is missing, and it is handled the same way.
				if (lastsnappedid == 0 && ! DBMaker.isDBCreated())
				{
					log.error("Audit trail compromised.");
					if (! CSCMProperties.getBoolean("audit.suppress", false))
					{
						Alarms.generateAlarm("err.confighistory.tampered", 3, null, null);
					}
					lastId = lastsnappedid;
				}
				else if (lastId < lastsnappedid)
				{
					log.error("Audit trail compromized at id=" + lastId + "-" + lastsnappedid);
					if (! CSCMProperties.getBoolean("audit.suppress", false))
					{
						Alarms.generateAlarm("err.confighistory.tampered", 3, null, null);
					}
					lastId = lastsnappedid;
				}
			}
			catch (SQLException e)
			{
				log.fatal("sql exception getting next confighistory id: " + e.getMessage());
				// If the table cannot be read, numbering restarts from 1.
				lastId = 0;
			}
			finally {
				if (qh != null) qh.close();
			}
		}
		return ++lastId;
	}

	/**
	 * Audit records are written to the database on a background queue.
	 */
	private static QueuedJobThreadPool auditqueue = new QueuedJobThreadPool("queue.name.audit",1000*60);
	/**
	 * Held while an id is allocated, the time is stamped and the job is queued, so ids, timestamps
	 * and queue submission order agree across threads.
	 */
	private static final Object creationlock = new Object();

	/**
	 * An inner class, so it reads the enclosing record's fields. The row's cfgid comes from the
	 * SERIAL column, not from id, so checksum verification relies on the database sequence staying
	 * in step with getNextID.
	 */
	private class AuditJob implements Runnable {
		public void run()
		{
			String check = getCheckValue();
			QueryHelper qh = null;
			try {
				qh = new CSCMQueryHelper();
				qh.prepareStatement("insert into " + TABLENAME
					+ "(" + FIELD_TIMESTAMP
					+ "," + FIELD_USERNAME
					+ "," + FIELD_POOL
					+ "," + FIELD_BASE
					+ "," + FIELD_SIZE
					+ "," + FIELD_NUMDIGITS
					+ "," + FIELD_TYPE
					+ "," + FIELD_DETAILS
					+ "," + FIELD_CHECK + ")"
					+ " values (?,?,?,?,?,?,?,?,?)");
				qh.setTimestamp(1, timestamp);
				qh.setString(2,username);

				// Rows without a range store a null pool and zero base, size and digits.
				if (stnrange != null)
				{
					qh.setString(3, stnrange.getPool());
					qh.setLong(4, stnrange.getBase());
					qh.setLong(5, stnrange.size());

					qh.setInt(6, stnrange.getNumdigits());
					log.info("Config History for " + stnrange.getPool() + " entered with base=" +
						stnrange.getBase() + " size=" + stnrange.size());
				}
				else
				{
					qh.setString(3, null);
					qh.setLong(4, 0);
					qh.setLong(5,0);
					qh.setInt(6, 0);
				}

				qh.setString(7,type);
				qh.setString(8,detail);
				qh.setString(9, check);
				qh.executeUpdate();
			}
			catch (SQLException e)
			{
				log.error("Error saving confighistory record: " + e.getMessage());
			}
			finally {
				if (qh != null) qh.close();
			}
		}
	}


	/**
	 * Range-based codes hash without details; all other codes include details and, when one is
	 * set, the range.
	 */
	private String getCheckValue() {
		if (OLD_RECORDS.indexOf(type) != -1)
		{
			return GetCheckValue(id,stnrange,type,username,timestamp,null);
		}
		else
		{
			return GetCheckValue(id,stnrange,type,username,timestamp,detail);
		}
	}

	/**
	 * Hashes the colon-joined text of the id, the optional pool, base and top strings, the type,
	 * the username, the epoch milliseconds and the optional details. For example, id 7, type l, no
	 * range, no user and no details give "7:l::" followed by the milliseconds. Returns null if MD5
	 * is unavailable.
	 */
	private static String GetCheckValue(int id,
		StnRange stns, String type, String username, Timestamp timestamp, String detail)
	{
		//create MD5 digest
		StringBuffer sbValueBeforeMD5 = new StringBuffer();
		MessageDigest md5;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("Failed to get an instance of the MD5 algorithm", e);
			return null;
		}
		sbValueBeforeMD5.append(Integer.toString(id));

		sbValueBeforeMD5.append(":");
		if (stns != null)
		{
			// A null username or pool adds empty text, so null and empty give the same hash.
			if (stns.getPool() != null)
				sbValueBeforeMD5.append(stns.getPool());
			sbValueBeforeMD5.append(":");
			sbValueBeforeMD5.append(stns.getBaseString());
			sbValueBeforeMD5.append(":");
			sbValueBeforeMD5.append(stns.getTopString());
			sbValueBeforeMD5.append(":");
		}

		sbValueBeforeMD5.append(type);
		sbValueBeforeMD5.append(":");
		if (username != null)
			sbValueBeforeMD5.append(username);
		sbValueBeforeMD5.append(":");
		sbValueBeforeMD5.append(Long.toString(timestamp.getTime()));
		if (detail != null)
		{
			sbValueBeforeMD5.append(":");
			sbValueBeforeMD5.append(detail);
		}
		String valueBeforeMD5 = sbValueBeforeMD5.toString();
		md5.update(valueBeforeMD5.getBytes());
		byte[] array = md5.digest();
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < array.length; ++j)
		{
			// Masking maps a signed byte to 0 to 255, so -1 becomes 255 and prints "ff"; values
			// under 16 get a leading zero, giving 32 hex characters for the 16-byte digest.
			int b = array[j] & 0xFF;
			if (b < 0x10) sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}


	/**
	 * Creating an instance is what records the event; SnapshotAndClear and QualityMonitoring
	 * discard the object.
	 */
	public ConfigHistory(StnRange stnrange, String type,	String username, String detail)
	{
		this.stnrange = stnrange;
		this.type = type;
		this.username = username;
		this.detail = detail;
		synchronized (creationlock)
		{
			id = getNextID();
			timestamp = new Timestamp(System.currentTimeMillis());
			auditqueue.spawn("Audit.add", new AuditJob());
		}
	}
}
