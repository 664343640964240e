package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.utils.delegates.DelegateHelper;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows one group of the system settings, the group the command names (calls, mtce, mail, flags,
 * satellite); with an editmode and the "settings" and "name" parameters it shows or stores one
 * setting through SettingHelper.
 */
public class SettingsDelegate implements RequestDelegate
{
	public static final String SETTINGS_PAGE = "../jsp/cfg_settings.jsp";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// The command itself names the settings group, matched in lower case.
		String group = request.getParameter("cmd").toLowerCase();
		String next = SETTINGS_PAGE;
		// A setting is shown or stored only when both editmode and a group name are sent.
		// Otherwise only the group page is shown.
		if ((request.getParameter("editmode") != null) && (request.getParameter(SettingHelper.RP_SETTINGS) != null))
			next = SettingHelper.setting(request, ss.getUsername());
		// The group is put on the request after any store, so the page lists the values as they
		// now stand.
		request.setAttribute("settings", SystemBean.getInstance().getSettings(group));
		request.setAttribute("lastcmd", group);
		DelegateHelper.setToken(request);
		request.getRequestDispatcher(next).forward(request, response);
		return true;
	}
}
