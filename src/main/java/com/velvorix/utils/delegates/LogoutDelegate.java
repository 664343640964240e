package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Log out the user and show login page. Clear the authenticated flag in session
 * state and invalidate the session.
 */
public class LogoutDelegate implements RequestDelegate
{
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// The flag is cleared before invalidating, since ss may outlive the session.
		ss.setAuthenticated(false);
		request.getSession().invalidate();
		(new LoginpageDelegate()).doRequest(request,response,ss);
		return true;
	}
}
