/*
 * Serves the soft-phone status page. doRequest may first reset one station, then renews the page
 * token. Unless pageOrSort takes the request, it rebuilds a four-column table from the recorder's
 * soft-phone bank and forwards to the JSP. getLayout gives the same four string columns with 50
 * rows a page, and the layout is set on the session on every request.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.layout.Column;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the recorder's soft phones with their state and use; "resetstn" with the page token resets
 * one of them (the soft phone raises the alarm and writes the audit entry itself).
 */
public class SoftPhonesDelegate implements RequestDelegate
{
	public static final String SOFTPHONES_PAGE = "../jsp/sta_softphones.jsp";
	public static final String FIELD_STATION = "station";
	public static final String FIELD_STATE = "state";
	public static final String FIELD_MODE = "mode";
	public static final String FIELD_DETAIL = "detail";
	public static final int PAGE_SIZE = 50;

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		SoftPhoneBank spb = SystemBean.getInstance().getRecorder().getSoftphones();
		ss.setLayout(getLayout());

		String resetstn = request.getParameter("resetstn");
		// An unknown station number or a bad token skips the reset without any error, and the page
		// is still shown.
		if (resetstn != null && DelegateHelper.checkToken(request) && spb.getSoftPhone(resetstn) != null)
			spb.getSoftPhone(resetstn).reset(ss.getUsername());
		// The token is checked before a new one is set, so the reset must carry the token from the
		// page that was shown before.
		DelegateHelper.setToken(request);

		// The table is rebuilt from the bank only when pageOrSort returns false; otherwise the
		// session keeps its current result set and only pages or sorts it.
		if (!DelegateHelper.pageOrSort(request, ss))
		{
			CachedResultSet crs = new CachedResultSet(new String[] { FIELD_STATION, FIELD_STATE, FIELD_MODE, FIELD_DETAIL });
			for (SoftPhone sp : spb.toArray())
			{
				// The values must stay in the order of the column names given to the
				// CachedResultSet.
				crs.AddRow(new Object[] {
					sp.toDialString(),
					sp.getLocalizedState(request),
					SystemBean.getLocalized(request, sp.getOwner().getPortmode().getShortNameToken()),
					sp.getOwner().getOwnerForStatusDisplay() });
			}
			ss.setCrs(crs);
			DelegateHelper.sortAfterRefresh(FIELD_STATION, true, ss);
		}

		request.setAttribute("lastcmd", "statussoftphones");
		request.getRequestDispatcher(SOFTPHONES_PAGE).forward(request, response);
		return true;
	}

	private Layout getLayout()
	{
		Layout layout = new Layout(SOFTPHONES_PAGE);
		layout.addColumn(FIELD_STATION, Column.STRING, "");
		layout.addColumn(FIELD_STATE, Column.STRING, "");
		layout.addColumn(FIELD_MODE, Column.STRING, "");
		layout.addColumn(FIELD_DETAIL, Column.STRING, "");
		layout.setPageSize(PAGE_SIZE);
		return layout;
	}
}
