/*
 * Shows the login form after storing a new random session token, which checkToken later compares
 * with a token request parameter; returning true marks the request handled.
 */
package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Show blank login page.
 */
public class LoginpageDelegate implements RequestDelegate
{
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// blank out the login page
		DelegateHelper.setToken(request);
		request.getRequestDispatcher("../jsp/login.jsp").forward(request,response);
		return true;
	}
}
