/*
 * Handles the alarms page in one pass. An editmode of clear or clearall first acknowledges alarms
 * if the page token checks out; any other request may instead just page or re-sort the list
 * already cached in the session. Unless paging applied, the alarms are queried again, filtered by
 * severity and by whether acknowledged ones are wanted. Each body is localized with its two stored
 * parameters, and the rows are cached in the session in timestamp order. The page is then
 * forwarded with any error and a fresh token.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.layout.Column;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Lists the alarms, newest first, and clears (acknowledges) the ticked ones or all of them.
 * Parameters: editmode "clear" (ticked "id" values) or "clearall", both with the page token;
 * "cleared=true" lists acknowledged alarms too; "severity" is the lowest level listed.
 */
public class AlarmsDelegate implements RequestDelegate
{
	private static Logger log = Logger.getLogger(AlarmsDelegate.class);
	public static final String ALARMS_PAGE = "../jsp/sta_alarms.jsp";
	public static final int PAGE_SIZE = 50;

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		String editmode = request.getParameter("editmode");
		String errmsg = null;
		// Set before pageOrSort runs, so paging and sorting work with this page's columns and page
		// size.
		ss.setLayout(getLayout());

		// Stays false for clear and clearall, so both rebuild the list from the database and show
		// the change.
		boolean stickwithcurrent = false;
		if (editmode != null && editmode.equalsIgnoreCase("clear"))
		{
			String[] ids = request.getParameterValues("id");
			// A bad token only logs a warning: nothing is cleared and no error reaches the page.
			// With a good token each id is parsed as an int, so a non-numeric id ends the request
			// with a NumberFormatException.
			if (!DelegateHelper.checkToken(request))
				log.warn("alarm clear with bad token");
			else if (ids == null || ids.length == 0)
				errmsg = "err.delete.nothingselected";
			else
				for (String id : ids)
					Alarms.clearAlarm(Integer.parseInt(id));
		}
		else if (editmode != null && editmode.equalsIgnoreCase("clearall"))
		{
			// A bad token here is ignored with no warning and no error.
			if (DelegateHelper.checkToken(request))
				Alarms.clearAll();
		}
		else
			stickwithcurrent = DelegateHelper.pageOrSort(request, ss);

		// True only when pageOrSort handled the request; the cached list is then shown as it is,
		// with no query.
		if (!stickwithcurrent)
		{
			CachedResultSet crs = new CachedResultSet(new String[] { Alarms.FIELD_ID, Alarms.FIELD_SEVERITY, Alarms.FIELD_TIMESTAMP, Alarms.FIELD_BODY });
			// Absent, the filter falls back to Alarms.INFO_LEVEL; present, it must parse as an
			// integer.
			String severity = request.getParameter("severity");
			QueryHelper qh = null;
			try
			{
				qh = new CSCMQueryHelper();
				// Only the word true, in any case, includes acknowledged alarms; any other value
				// or none leaves them out.
				qh.prepareStatement(Alarms.getQuery("true".equalsIgnoreCase(request.getParameter("cleared"))));
				qh.setInt(1, severity == null ? Alarms.INFO_LEVEL : Integer.parseInt(severity));
				ResultSet rs = qh.executeQuery();
				while (rs.next())
				{
					// Values follow the column order given to the CachedResultSet above, with id
					// and severity boxed as Long.
					crs.AddRow(new Object[] {
						Long.valueOf(rs.getLong(Alarms.FIELD_ID)),
						Long.valueOf(rs.getLong(Alarms.FIELD_SEVERITY)),
						rs.getTimestamp(Alarms.FIELD_TIMESTAMP),
						SystemBean.getLocalized(request, rs.getString(Alarms.FIELD_BODY), rs.getString(Alarms.FIELD_PARAM1), rs.getString(Alarms.FIELD_PARAM2)) });
				}
			}
			catch (SQLException e)
			{
				// The rows read before the error are still cached and shown, with the exception
				// message as the page error.
				log.error("SQL exception listing alarms: " + e.getMessage());
				errmsg = e.getMessage();
			}
			finally
			{
				// Closed in finally, so the helper is released even after an SQL error.
				if (qh != null)
					qh.close();
			}
			ss.setCrs(crs);
			// Puts freshly fetched rows in timestamp order before the page shows them.
			DelegateHelper.sortAfterRefresh(Alarms.FIELD_TIMESTAMP, false, ss);
		}

		ErrTag.setError(request, errmsg);
		request.setAttribute("lastcmd", "alarms");
		// Issued on every response, so the next clear or clearall post carries a token from this
		// page.
		DelegateHelper.setToken(request);
		request.getRequestDispatcher(ALARMS_PAGE).forward(request, response);
		return true;
	}

	/**
	 * Shows severity, timestamp and body; the id column the query fills is kept in the rows but
	 * given no column here.
	 */
	private Layout getLayout()
	{
		Layout layout = new Layout(ALARMS_PAGE);
		// the level formatter writes its own markup
		layout.addRawColumn(Alarms.FIELD_SEVERITY, Column.ALARM_LEVEL, "");
		layout.addColumn(Alarms.FIELD_TIMESTAMP, Column.DATE, "");
		layout.addColumn(Alarms.FIELD_BODY, Column.STRING, "");
		layout.setPageSize(PAGE_SIZE);
		return layout;
	}
}
