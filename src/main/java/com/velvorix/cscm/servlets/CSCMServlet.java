/*
 * Extends AuthServlet's command handling. Commands the base class does not take are narrowed by
 * the session's role and the license state, then passed to the delegate AdminDelegateFactory
 * returns for the final command name.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.delegates.AdminDelegateFactory;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.servlets.AuthServlet;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSCMServlet extends AuthServlet {
	
	
	protected boolean doCommand(String command, HttpServletRequest request, HttpServletResponse response, SessionState ss)
		throws ServletException, IOException {

		// A true result means the base class already answered, so nothing here runs.
		if (super.doCommand(command,request,response,ss)) {
			return true;
		}
		
		
		ErrTag.clearError(request);
		
		
		// Following controls what menu user gets when no particular
		// menu requested (directly, or when command not known)
		if (ss.isFullAdmin() || ss.isRestrictedAdmin()) {
			
			// An invalid license forces "license" for both admin kinds. For a restricted admin,
			// "license" is not in the allowed list below, so the command then becomes "intro".
			if (!SystemBean.getInstance().getLicense().isValid()) {
				
				command = "license";
			}
			else {
				String editmode = request.getParameter("editmode");
				if (editmode != null && editmode.equalsIgnoreCase("Cancel"))
					command = "editdone";
			}
			
			if (ss.isRestrictedAdmin()) {
				
				// Restricted admins are kept to seven command names; anything else is replaced by
				// "intro".
				if (!command.equalsIgnoreCase("vxpop")
					&&
					!command.equalsIgnoreCase("about")
					&&
					!command.equalsIgnoreCase("viewer")
					&&
					!command.equalsIgnoreCase("alarms")
					&&
					!command.equalsIgnoreCase("users")
					&&
					!command.equalsIgnoreCase("editdone")
					&&
					!command.equalsIgnoreCase("statuscscm"))
						command = "intro";
			}
		}
		else {
			//  standard user - only allow some details
			if (!(command.equalsIgnoreCase("vxpop") ||
				command.equalsIgnoreCase("about"))) {
				
				// Non-admins get "viewer" for every command except vxpop and about.
				command = "viewer";
				
			}
		}
	
		// Any remaining commands that aren't handled here, are delegated
		
		RequestDelegate requestDelegate = AdminDelegateFactory.getDelegate(
				command);
		
		// A null delegate yields false, reporting the command as not handled.
		if (requestDelegate != null)  {
			return requestDelegate.doRequest(request, response, ss);
		}
		else {
			return false;
		}
	}
}
