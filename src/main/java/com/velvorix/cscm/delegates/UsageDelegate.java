/*
 * Serves the usage report request. It builds a date range from the request's searchPanel fields,
 * defaulting to the start of this month up to the next midnight. When that range is valid, it puts
 * the ConfigHistory usage for it on the request. It then forwards to the usage page in every case.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.ConfigHistoryException;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.DateRangeHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The usage report: the peak use of each recording mode between the dates of the page's date
 * range (this month by default), from the audit trail.
 */
public class UsageDelegate implements RequestDelegate
{
	public static final String USAGE_PAGE = "../jsp/sta_usage.jsp";
	public static final String FIELD_DATES = "usage";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// Truncating to midnight and adding a day makes `to` the next midnight; for example, a
		// call on day 15 at 14:30 gives day 16 at 00:00.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, 1);
		Date to = c.getTime();
		// Step back to today before moving to day 1, because on the last day of a month the added
		// day has already crossed into the next month.
		c.add(Calendar.DATE, -1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		DateRangeHelper drh = DateRangeHelper.fromRequestOrDefault("searchPanel", FIELD_DATES, DateRangeHelper.STYLE_DATE, request, c.getTime(), to);
		request.setAttribute(DateRangeHelper.DRH_ATTRIBUTE_NAME, drh);

		// An erroneous range skips the query, but the page is still forwarded.
		if (!drh.isErroneous())
		{
			try
			{
				request.setAttribute("usages", ConfigHistory.getUsage(drh.getSdate(), drh.getEdate()));
			}
			catch (ConfigHistoryException e)
			{
				// A query failure becomes the page's error message rather than an exception, so
				// the forward below still runs.
				ErrTag.setError(request, e.getMessage());
			}
		}
		request.setAttribute("lastcmd", "usage");
		request.getRequestDispatcher(USAGE_PAGE).forward(request, response);
		return true;
	}
}
