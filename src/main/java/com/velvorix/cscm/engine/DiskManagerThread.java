/*
 * Keeps free space on the calls path above a threshold by deleting the oldest call directories,
 * and records in SystemBean the start date of the oldest call still online. At start it finds the
 * lowest inum on disk and stores that call's date. Then, at most once a minute, it deletes oldest
 * directories until free space reaches the threshold or deleteOldestDir returns -1. When eware is
 * enabled it queues a function 2 eware job with each deleted directory's base inum.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.eware.BaseEwareHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.osutils.OSUtils;
import com.velvorix.threads.WatchedThread;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class DiskManagerThread extends WatchedThread
{
	private static Logger log = Logger.getLogger(DiskManagerThread.class);

	public void run()
	{
		log.info("DiskManager thread started");

		SystemBean sys = SystemBean.getInstance();

		String callsPath = sys.getCallsPath();
		NGAFileSystem ngafs = new NGAFileSystem(callsPath);

		int serialnumber = sys.getLicense().getSerialnumber();

		long lowestInum = ngafs.findOldestInum(serialnumber);

		log.debug("Lowest Inum = " + lowestInum);

		Date oldest = lookupDate(lowestInum);
		log.debug("Date of lowest Inum = " + oldest);
		sys.setOldestOnline(oldest);
		long lastTime = 0l;

		// kbFree is compared in KB, so the default of 1 GB becomes 1000000 KB.
		long kbthreshold = 1000000l * (long) CSCMProperties.getInt("diskmanager.mingb", 1);

		while (!isExitRequested())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}

			if (System.currentTimeMillis() - lastTime < 60000)
			{
				continue;
			}

			lastTime = System.currentTimeMillis();

			while (OSUtils.kbFree(callsPath) < kbthreshold)
			{

				long baseInum = ngafs.deleteOldestDir(sys.getLicense().getSerialnumber());

				if (baseInum == -1)
				{
					break;
				}

				if (BaseEwareHelper.isEwareEnabled())
				{
					QueryHelper qh = null;
					try
					{
						qh = new CSCMQueryHelper();

						qh.prepareStatement(DatabaseHelper.INSERT_EWARE);

						qh.setInt(1, 2);
						qh.setLong(2, baseInum);

						qh.executeUpdate();
					}
					catch (SQLException e)
					{
						log.error("unable to queue job to delete from media database: " + e.getMessage());
					}
					finally
					{
						if (qh != null)
						{
							qh.close();
						}
					}
				}

				// The new oldest date comes from the first call whose inum is at least baseInum +
				// 100.
				SystemBean.getInstance().setOldestOnline(lookupDate(baseInum + 100));

			}

		}

		log.info("DiskManager thread ends");
	}

	public static Date lookupDate(long inum)
	{
		QueryHelper qh = null;
		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select startedat from calls where inum >= ? order by inum asc limit 1");
			qh.setLong(1, inum);
			ResultSet rs = qh.executeQuery();

			if (rs.next())
			{
				return (rs.getTimestamp(1));
			}
		}
		catch (SQLException e)
		{
			log.error("error getting date of inum: " + e.getMessage());
		}
		finally
		{
			if (qh != null)
			{
				qh.close();
			}
		}

		// With no matching row or on an SQL error the current time is returned, never null.
		return new Date();
	}

}
