package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class CallStats
{
  private static Logger log = Logger.getLogger(CallStats.class);
  
  /** Get the total number of calls since the beginning of time. */
  public static long getTotalCalls()
  {
	long nextinum = SystemBean.getInstance().getRecorder().getNextinum();
	// The recorder returns the next number to issue, so one is subtracted to get calls made; 0
	// stays 0.
	if (nextinum>0) nextinum -= 1; // next not current
	// keep only the low nine digits
	return nextinum % 1000000000L;
  }
  
  /** Get the number of calls logged today. */
  public static long getTodaysCalls()
  {
	return SystemBean.getInstance().getCallsToday();
  }
  
  /** Get date of last call and null if none. */
  public static Date getLatestCall()
  {
    Date latest = null;
    QueryHelper qh = null;
	try
	{
	  qh = new CSCMQueryHelper();
  	  qh.prepareStatement("select startedat from calls order by startedat desc limit 1");
  	  ResultSet rs = qh.executeQuery();
      // getDate drops the time of day; callers get only the date of the latest call.
      if (rs.next()) latest = rs.getDate(1);
	}
	catch (SQLException e)
	{
	  log.error("sql exception getting date of latest call "+e.getMessage());
	} finally {
      if (qh!=null) qh.close();
    }
    return latest;
  }
}
