/*
 * Forwards to the password change page and returns true; the password-page command uses it, and
 * the login and change-password delegates reuse it to show the form.
 */
package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Show password change page.
 */
public class PasswordpageDelegate implements RequestDelegate
{
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		request.getRequestDispatcher("../jsp/changepwd.jsp").forward(request,response);
		return true;
	}
}
