/*
 * Forwards to the admin menu JSP with "intro" as the request's last command and returns true;
 * besides being the factory's fallback, it answers requests RecModeDelegate passes on when their
 * pool parameter names no recording mode.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the admin menu page, for the intro command and any command not known.
 */
public class IntroDelegate implements RequestDelegate
{
	public static final String INTRO_PAGE = "../jsp/cfg_intro.jsp";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		request.setAttribute("lastcmd", "intro");
		request.getRequestDispatcher(INTRO_PAGE).forward(request, response);
		return true;
	}
}
