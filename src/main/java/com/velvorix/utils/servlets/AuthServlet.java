package com.velvorix.utils.servlets;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.UserRec;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.webapp.CSCMContextListener;
import com.velvorix.utils.delegates.DelegateFactory;
import com.velvorix.utils.delegates.LoginpageDelegate;
import com.velvorix.utils.delegates.PasswordpageDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbSession;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Base of the servlets whose pages need a signed-in user. GET and POST both read the command
 * from the "cmd" parameter and hand it to doCommand with the session's state.
 */
public class AuthServlet extends HttpServlet
{
	private static Logger log=Logger.getLogger(AuthServlet.class);

	/** the password CSCMHelper takes as "signed in by the domain" */
	private static final String SSO_PASSWORD="NTLMDummyPassword";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGetPost(request,response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGetPost(request,response);
	}

	private void doGetPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session=request.getSession(true);
		SessionState ss=SessionState.getFromSession(session);
		if (ss==null)
		{
			ss=new SessionState();
			ss.putToSession(session);
		}
		// never null: the subclasses compare it unguarded
		String command=request.getParameter(DelegateFactory.REQUEST_COMMAND);
		if (command==null)
			command="";

		if (!doCommand(command,request,response,ss) && !response.isCommitted())
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * Runs the standard commands. Login, login page, licence terms and logout need no signed-in
	 * user; any other command from a user not signed in (and not signed in now by the domain)
	 * gets the login page. Password change and popup close run for a signed-in user; one who must
	 * change the password gets only the password page until it is changed.
	 * @return true if the response has been written, false to let the subclass go on
	 */
	protected boolean doCommand(String command, HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		if (command.equals(DelegateFactory.COMMAND_LOGIN)
			|| command.equals(DelegateFactory.COMMAND_LOGINPAGE)
			|| command.equals(DelegateFactory.COMMAND_LICENSETERMSPAGE)
			|| command.equals(DelegateFactory.COMMAND_LOGOUT))
		{
			return DelegateFactory.getDelegate(command).doRequest(request,response,ss);
		}

		if (!ss.isAuthenticated())
		{
			if (singleSignOn(request,response,ss))
				return true;
			if (!ss.isAuthenticated())
				return (new LoginpageDelegate()).doRequest(request,response,ss);
		}

		if (ss.isPasswordChangeNeeded() && !command.equals(DelegateFactory.COMMAND_CHANGEPASS))
			return (new PasswordpageDelegate()).doRequest(request,response,ss);

		if (command.equals(DelegateFactory.COMMAND_PASSPAGE)
			|| command.equals(DelegateFactory.COMMAND_CHANGEPASS)
			|| command.equals(DelegateFactory.COMMAND_CLOSEPOPUP))
		{
			return DelegateFactory.getDelegate(command).doRequest(request,response,ss);
		}
		return false;
	}

	/**
	 * Signs the browser's domain user in, by Kerberos (SPNEGO) where SystemBean set it up, else
	 * by NTLM where sso.enabled is on. Nothing happens when neither is on.
	 * @return true if a 401 asking the browser for (more of) the handshake has been sent
	 */
	private boolean singleSignOn(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		SystemBean sys=SystemBean.getInstance();
		if (sys.isKerberos())
		{
			String auth=request.getHeader("Authorization");
			if (auth!=null && auth.startsWith("Negotiate "))
			{
				try
				{
					byte[] token=Base64.getDecoder().decode(auth.substring(10).trim());
					GSSContext context=sys.getKerberosContext();
					token=context.acceptSecContext(token,0,token.length);
					if (token!=null)
						response.setHeader("WWW-Authenticate","Negotiate "+Base64.getEncoder().encodeToString(token));
					if (context.isEstablished())
					{
						String user=context.getSrcName().toString();
						context.dispose();
						signOn(user,ss);
						return false;
					}
				}
				catch (GSSException e)
				{
					log.error("Kerberos sign on failed: "+e.getMessage());
					return false;
				}
				catch (IllegalArgumentException e)
				{
					log.error("bad Negotiate token: "+e.getMessage());
					return false;
				}
			}
			else
				response.setHeader("WWW-Authenticate","Negotiate");
			// the login page goes with the 401, for browsers that cannot answer it
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			(new LoginpageDelegate()).doRequest(request,response,ss);
			return true;
		}

		if (CSCMProperties.getBoolean("sso.enabled",false))
		{
			CSCMProperties props=CSCMProperties.getInstance();
			NtlmPasswordAuthentication ntlm;
			try
			{
				UniAddress dc=UniAddress.getByName(props.getProperty("sso.dc",props.getProperty("sso.domain")),true);
				ntlm=NtlmSsp.authenticate(request,response,SmbSession.getChallenge(dc));
				if (ntlm==null)
					return true;
				SmbSession.logon(dc,ntlm);
			}
			catch (IOException e)
			{
				log.error("NTLM sign on failed: "+e.getMessage());
				return false;
			}
			signOn(ntlm.getName(),ss);
		}
		return false;
	}

	/**
	 * Signs in a user the domain has vouched for, if the helper accepts the user.
	 */
	private void signOn(String username, SessionState ss)
	{
		int check=CSCMContextListener.getHelper().checkPassword(username,SSO_PASSWORD);
		if (check!=1 && check!=3)
		{
			log.debug("domain user "+username+" not allowed");
			Audit.logLoginAttempt(username);
			return;
		}
		log.debug("domain user "+username+" signed on");
		Audit.logLogin(username);
		UserRec userRec=SystemBean.getInstance().getUsers().get(username);
		ss.setAuthenticated(true);
		ss.setUsername(username);
		ss.setRole(userRec.getRole());
		ss.setMayexport(userRec.mayExport());
		ss.setWindowsUser(true);
	}
}
