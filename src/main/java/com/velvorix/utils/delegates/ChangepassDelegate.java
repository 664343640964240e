/*
 * Handles the password change form: the helper checks the old password and stores the new one for
 * the session's user; success writes an audit entry and clears the forced-change flag, failure
 * shows the password page again.
 */
package com.velvorix.utils.delegates;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.webapp.CSCMContextListener;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Change a local user's password.
 */
public class ChangepassDelegate implements RequestDelegate
{
	// request parameters
	public static final String RP_OLD="eold";
	public static final String RP_NEW="enew";
	
	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		// request to change a password
		String eold=request.getParameter(RP_OLD);
		String enew=request.getParameter(RP_NEW);
						
		if (CSCMContextListener.getHelper().updatePassword(ss.getUsername(),eold,enew))
		{
			Audit.logPasswordChange(ss.getUsername());
			ss.setPasswordChangeNeeded(false);
			// Returning false tells the caller to keep processing, since no page was forwarded
			// here.
			return false;
		}
		else
		{
			// Marks the failure so the redisplayed page can show it.
			request.setAttribute("authfail","true");
			(new PasswordpageDelegate()).doRequest(request,response,ss);
			return true;
		}
	}
}
