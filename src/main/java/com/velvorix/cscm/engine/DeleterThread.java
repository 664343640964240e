/*
 * Deletes recorded calls, both their rows in the calls table and their .wav and .xml files, for
 * other threads that queue jobs into two synchronized lists. The run loop wakes every second and
 * drains the immediate list in FIFO order. At most once a minute it also removes delayed jobs from
 * the front of the delayed list while they are due. The delay is read from the properties only
 * when run starts, so jobs queued earlier get no delay. After exit is requested, the remaining
 * delayed jobs run whether due or not.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.WatchedThread;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Singleton thread that deletes calls.
 * <p>
 * It has two queues. Immediate jobs delete all segments of a call (by UCID
 * and station) recorded in the last day. Delayed jobs delete a single call
 * once the configured delay has passed; they can be withdrawn with
 * retainCall or retainLastCall before they run. Any delayed jobs still queued
 * when the thread is asked to exit are executed before it ends.
 */
public class DeleterThread extends WatchedThread
{
	private static Logger log = Logger.getLogger(DeleterThread.class);

	/**
	 * The only instance of this thread
	 */
	private static DeleterThread theInstance = null;

	/**
	 * Mininum delay time before a queued call is deleted
	 */
	private static long msdelay = 0;

	/**
	 * Both queues are guarded by synchronizing on the list itself; callers add at the end and the
	 * run loop takes from index 0.
	 */
	private final ArrayList<DelayedDeleteJob> delayeddeletejobs;
	private final ArrayList<DeleteJob> immediatedeletejobs;

	private class DelayedDeleteJob
	{
		private long runat;
		private long inum;
		private long ucid;
		private String station;

		public DelayedDeleteJob(String station, long inum, long ucid)
		{
			super();
			// The due time is fixed when the job is created; while msdelay is 0 the job is due on
			// the next check.
			this.runat = System.currentTimeMillis() + msdelay;
			this.inum = inum;
			this.ucid = ucid;
			this.station = station;
		}

		public long getRunat()
		{
			return runat;
		}

		public long getInum()
		{
			return inum;
		}

		public long getUcid()
		{
			return ucid;
		}

		public String getStation()
		{
			return station;
		}
	}

	private class DeleteJob
	{
		private long ucid;
		private String station;

		public DeleteJob(String station, long ucid)
		{
			super();
			this.ucid = ucid;
			this.station = station;
		}

		public long getUcid()
		{
			return ucid;
		}

		public String getStation()
		{
			return station;
		}
	}

	/**
	 * Get the only instance of the DeleterThread
	 * 
	 * @return single instance
	 */
	public static synchronized DeleterThread getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new DeleterThread();
		}
		return theInstance;
	}

	/**
	 * Returns false until run has read the delay property, and also when that property is 0.
	 */
	public static boolean isDeleteDelayed()
	{
		return msdelay != 0;
	}

	public DeleterThread()
	{
		delayeddeletejobs = new ArrayList<DelayedDeleteJob>();
		immediatedeletejobs = new ArrayList<DeleteJob>();
	}

	public void run()
	{
		log.info("Deleter thread started");

		// Minutes from the property become milliseconds, so a setting of 5 gives 300000 ms; the
		// default of 0 leaves deletion undelayed.
		msdelay = 60000 * (long) CSCMProperties.getInt("execmode.deletedelaymins", 0);
		long lastTime = 0l;

		while (!isExitRequested())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}

			DeleteJob ijob;
			do
			{
				ijob = getNextImmediate();

				if (ijob != null)
				{
					deleteAllSegments(ijob.getStation(), ijob.getUcid());
				}
			}
			while (ijob != null);

			// lastTime starts at 0, so the first pass checks the delayed queue; after that it is
			// checked at most every 60 seconds, while immediate jobs are handled every second.
			if (System.currentTimeMillis() - lastTime < 60000)
			{
				continue;
			}

			lastTime = System.currentTimeMillis();

			DelayedDeleteJob djob;
			do
			{
				djob = getDueDelayed(false);
				if (djob != null)
				{
					deleteCall(djob.inum);
				}
			}
			while (djob != null);
		}

		// On exit getDueDelayed(true) ignores due times, so pending delayed deletions are carried
		// out rather than dropped.
		DelayedDeleteJob djob;
		do
		{
			djob = getDueDelayed(true);
			if (djob != null)
			{
				deleteCall(djob.getInum());
			}
		}
		while (djob != null);

		log.info("Deleter thread ends");
	}

	private void deleteAllSegments(String station, long ucid)
	{
		QueryHelper qh = null;
		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select inum from (calls natural join owners) where (callid=?) and (owner=?) and (startedat>?)");
			qh.setLong(1, ucid);
			qh.setString(2, station);
			// 24 * 3600 * 1000 = 86400000 ms, so only segments started within the last day are
			// matched.
			qh.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 24l * 3600l * 1000l));
			ResultSet rs = qh.executeQuery();

			while (rs.next())
			{
				long inum = rs.getLong(1);
				log.info("Deleting call UCID:" + ucid + " INUM:" + inum);
				deleteCall(inum);
			}
		}
		catch (SQLException e)
		{
			log.error("unable to delete call segments: " + e.getMessage());
		}
		finally
		{
			if (qh != null)
			{
				qh.close();
			}
		}
	}

	private void deleteCall(long inum)
	{
		QueryHelper qh = null;
		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from calls where inum=?");
			qh.setLong(1, inum);
			qh.executeUpdate();
		}
		catch (SQLException e)
		{
			log.error("unable to delete call: " + e.getMessage());
		}
		finally
		{
			if (qh != null)
			{
				qh.close();
			}
		}

		// The files are removed even when the row delete failed, since this runs after the finally
		// block.
		NGAFileSystem ngafs = SystemBean.getInstance().getRecorder().getNgafs();
		ngafs.deleteFile(inum, ".wav");
		ngafs.deleteFile(inum, ".xml");
	}

	public void addImmediate(String station, long ucid)
	{
		DeleteJob job = new DeleteJob(station, ucid);

		synchronized (immediatedeletejobs)
		{
			immediatedeletejobs.add(job);
		}
	}

	public void addDelayed(String station, long inum, UCID ucid)
	{
		if (ucid == null)
		{
			log.warn("UCID was null when queueing for deletion on station " + station);
		}
		DelayedDeleteJob job = new DelayedDeleteJob(station, inum, ucid == null ? 0 : ucid.longValue());
		synchronized (delayeddeletejobs)
		{
			delayeddeletejobs.add(job);
		}
	}

	/**
	 * Walks from newest to oldest. The newest job for the station is removed and its UCID is kept,
	 * then older jobs for that station with the same UCID are removed too. For example, station
	 * jobs queued with UCIDs 5, 7, 7 leave only the job with UCID 5.
	 */
	public void retainLastCall(String station)
	{
		synchronized (delayeddeletejobs)
		{
			long ucid = -1;

			for (int i = delayeddeletejobs.size() - 1; i >= 0; i--)
			{
				DelayedDeleteJob job = delayeddeletejobs.get(i);

				if (job.getStation().equals(station))
				{
					if (ucid == -1)
					{
						delayeddeletejobs.remove(i);
						ucid = job.getUcid();
					}
					else if (ucid == job.getUcid())
					{
						delayeddeletejobs.remove(i);
					}
				}
			}
		}
	}

	public void retainCall(String station, long ucid)
	{
		synchronized (delayeddeletejobs)
		{
			// Iterating backwards keeps the indexes of unvisited entries valid after remove(i), so
			// adjacent matches are not skipped.
			for (int i = delayeddeletejobs.size() - 1; i >= 0; i--)
			{
				DelayedDeleteJob job = delayeddeletejobs.get(i);

				if (job.getStation().equals(station) && ucid == job.getUcid())
				{
					delayeddeletejobs.remove(i);
				}
			}
		}
	}

	private DeleteJob getNextImmediate()
	{
		synchronized (immediatedeletejobs)
		{
			try
			{
				// On an empty list get(0) throws IndexOutOfBoundsException, which becomes a null
				// return that ends the caller's drain loop.
				DeleteJob job = immediatedeletejobs.get(0);
				immediatedeletejobs.remove(0);
				return job;
			}
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		}

	}

	private DelayedDeleteJob getDueDelayed(boolean doall)
	{
		synchronized (delayeddeletejobs)
		{
			try
			{
				DelayedDeleteJob job = delayeddeletejobs.get(0);
				// Only the head is checked; a job that is not yet due holds back every job behind
				// it.
				if (job != null && (doall || job.getRunat() < System.currentTimeMillis()))
				{
					delayeddeletejobs.remove(0);
					return job;
				}
				else
				{
					return null;
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}

		}

	}

}
