/*
 * Answers the about command by putting "about" on the request as its last command and forwarding
 * to the about JSP; it reads no parameters, changes no state, and returns true whatever the
 * request holds.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the about page (version and serial number, through LicenseTag).
 */
public class AboutDelegate implements RequestDelegate
{
	public static final String ABOUT_PAGE = "../jsp/about.jsp";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		request.setAttribute("lastcmd", "about");
		request.getRequestDispatcher(ABOUT_PAGE).forward(request, response);
		return true;
	}
}
