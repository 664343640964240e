package com.velvorix.utils.delegates;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.UserRec;
import com.velvorix.cscm.webapp.CSCMContextListener;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Authentication delegate. Handles the login command.
 */
public class LoginDelegate implements RequestDelegate
{
	private static Logger log=Logger.getLogger(LoginDelegate.class);
	// request parameters
	public static final String RP_USERNAME="username";
	public static final String RP_EPASSWORD="epassword";
	public static final String RP_TELNUMBER="telnumber";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		String username=request.getParameter(RP_USERNAME);
		String epassword=request.getParameter(RP_EPASSWORD);
		String telnumber=request.getParameter(RP_TELNUMBER);
		ss.setTelephoneNumber(telnumber);
		
		log.debug("login request "+username);
		// The codes are 1 for a needed password change, 2 for a wrong password and 3 for success;
		// any other value denies access.
		switch (CSCMContextListener.getHelper().checkPassword(username,epassword))
		{
		case 1: // passwords match but user needs to change password
			log.debug("user needs to change password");
			Audit.logLogin(username);
			// The user is marked authenticated before the password page is shown, and gets only
			// that page until the password is changed.
			rememberAuthentication(ss,username);
			ss.setPasswordChangeNeeded(true);
			(new PasswordpageDelegate()).doRequest(request,response,ss);
			return true;
		case 2: // passwords don't match
			log.debug("passwords don't match");
			Audit.logLoginAttempt(username);
			backToLogin(request,response,ss);
			return true;
		case 3: // login ok
			log.debug("login success");
			Audit.logLogin(username);
			rememberAuthentication(ss,username);
			ss.setPasswordChangeNeeded(false);
			// False lets the caller go on to the requested page.
			return false;
		default: // user not allowed
			log.debug("user doesn't exist or is local when domain only allowed");
			Audit.logLoginAttempt(username);
			backToLogin(request,response,ss);
			return true;
		}
	}
	
	/**
	 * Failed login, so back to login page again.
	 */
	private void backToLogin(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		request.setAttribute("authfail","true");
		(new LoginpageDelegate()).doRequest(request,response,ss);
	}

	/**
	 * Store data about the successful authentication.
	 */
	private void rememberAuthentication(SessionState ss, String username)
	{
		ss.setAuthenticated(true);
		ss.setUsername(username);
		// A user who passes the check but has no record here causes an exception.
		UserRec userRec=SystemBean.getInstance().getUsers().get(username);
		ss.setRole(userRec.getRole());
		ss.setMayexport(userRec.mayExport());
	}
}
