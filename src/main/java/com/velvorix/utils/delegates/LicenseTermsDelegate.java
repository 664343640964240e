/*
 * Forwards to a static license terms page relative to the request path and returns true, so the
 * caller treats the request as fully handled.
 */
package com.velvorix.utils.delegates;

import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows an HTML page showing license terms.
 */
public class LicenseTermsDelegate implements RequestDelegate
{
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		request.getRequestDispatcher("../html/enter_accept.html").forward(request,response);
		return true;
	}
}
