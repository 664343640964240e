/*
 * Builds the audit trail page. The date range is taken from the request, or defaults to midnight
 * today until midnight tomorrow, and is put on the request for the page. Unless the request only
 * pages or sorts the cached list, or the range is in error, configuration history rows in the
 * range are queried. A row is kept when its type code occurs in the audit code string, and its
 * type is shown as a localized event name. The rows are cached in the session in timestamp order
 * before the page is forwarded.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.ConfigHistory;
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
import com.velvorix.utils.tags.DateRangeHelper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Lists the audit trail (the configuration history entries with an audit code) between the
 * dates of the page's date range, today by default.
 */
public class AuditDelegate implements RequestDelegate
{
	private static Logger log = Logger.getLogger(AuditDelegate.class);
	public static final String AUDIT_PAGE = "../jsp/sta_audit.jsp";
	public static final String FIELD_DATES = "audit";
	public static final String FIELD_EVENT = "event";
	public static final int PAGE_SIZE = 50;

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		String errmsg = null;
		ss.setLayout(getLayout());

		// Midnight at the start of today in the server's default time zone; one day is added below
		// for the default end.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date from = c.getTime();
		c.add(Calendar.DATE, 1);
		DateRangeHelper drh = DateRangeHelper.fromRequestOrDefault("searchPanel", FIELD_DATES, DateRangeHelper.STYLE_DATE, request, from, c.getTime());
		// Set whatever happens below, so the page always gets the range this request used.
		request.setAttribute(DateRangeHelper.DRH_ATTRIBUTE_NAME, drh);

		// Paging or sorting is tried first. The range is only checked when that did not apply, and
		// an erroneous range leaves the cached list as it was and runs no query.
		if (!DelegateHelper.pageOrSort(request, ss) && !drh.isErroneous())
		{
			CachedResultSet crs = new CachedResultSet(new String[] { ConfigHistory.FIELD_TIMESTAMP, ConfigHistory.FIELD_USERNAME, FIELD_EVENT, ConfigHistory.FIELD_DETAILS });
			QueryHelper qh = null;
			try
			{
				qh = new CSCMQueryHelper();
				// The range is half-open: a row at the start instant is listed and one at the end
				// instant is not. strpos(?, type)>0 keeps a row when its type code occurs anywhere
				// within the audit code string.
				qh.prepareStatement("select " + ConfigHistory.FIELD_TIMESTAMP + "," + ConfigHistory.FIELD_USERNAME + ","
					+ ConfigHistory.FIELD_TYPE + "," + ConfigHistory.FIELD_DETAILS + " from " + ConfigHistory.TABLENAME
					+ " where " + ConfigHistory.FIELD_TIMESTAMP + ">=? and " + ConfigHistory.FIELD_TIMESTAMP + "<?"
					+ " and strpos(?," + ConfigHistory.FIELD_TYPE + ")>0");
				// The range ends are bound as SQL timestamps built from their millisecond values.
				qh.setTimestamp(1, new Timestamp(drh.getSdate().getTime()));
				qh.setTimestamp(2, new Timestamp(drh.getEdate().getTime()));
				qh.setString(3, Audit.CFG_AUDITCODES);
				ResultSet rs = qh.executeQuery();
				while (rs.next())
				{
					// Values are read by position, in select-list order: timestamp, user name,
					// type, details. The type is turned into a message token by Audit.getToken and
					// then localized.
					crs.AddRow(new Object[] {
						rs.getTimestamp(1),
						rs.getString(2),
						SystemBean.getLocalized(request, Audit.getToken(rs.getString(3))),
						rs.getString(4) });
				}
			}
			catch (SQLException e)
			{
				// The rows read before the error are still cached and shown, with the exception
				// message as the page error.
				log.error("SQL exception listing audit trail: " + e.getMessage());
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
			DelegateHelper.sortAfterRefresh(ConfigHistory.FIELD_TIMESTAMP, false, ss);
		}

		ErrTag.setError(request, errmsg);
		request.setAttribute("lastcmd", "audit");
		request.getRequestDispatcher(AUDIT_PAGE).forward(request, response);
		return true;
	}

	/**
	 * Lists timestamp, user, event and details, PAGE_SIZE rows to a page.
	 */
	private Layout getLayout()
	{
		Layout layout = new Layout(AUDIT_PAGE);
		layout.addColumn(ConfigHistory.FIELD_TIMESTAMP, Column.DATE, "");
		layout.addColumn(ConfigHistory.FIELD_USERNAME, Column.STRING, "");
		layout.addColumn(FIELD_EVENT, Column.STRING, "");
		// details are written with markup (line breaks, escaped search text)
		layout.addRawColumn(ConfigHistory.FIELD_DETAILS, Column.STRING, "");
		layout.setPageSize(PAGE_SIZE);
		return layout;
	}
}
