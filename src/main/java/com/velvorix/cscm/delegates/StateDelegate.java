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
 * Shows the system state: the ports of each recording mode by state, and their peak use today and
 * since the period started; editmode "reset" (with the page token) starts a new period.
 */
public class StateDelegate implements RequestDelegate
{
	/**
	 * The page that shows the port states; the request is forwarded to it after any reset.
	 */
	public static final String STATE_PAGE = "../jsp/sta_state.jsp";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// The period restarts only when editmode is "reset" and DelegateHelper.checkToken accepts
		// the request. Any other request just redisplays the state.
		if ("reset".equalsIgnoreCase(request.getParameter("editmode")) && DelegateHelper.checkToken(request))
			SystemBean.getInstance().getRecorder().getPortPools().resetPeriodstart();
		request.setAttribute("lastcmd", "state");
		// A new token is set on every response, including after a reset.
		DelegateHelper.setToken(request);
		request.getRequestDispatcher(STATE_PAGE).forward(request, response);
		return true;
	}
}
