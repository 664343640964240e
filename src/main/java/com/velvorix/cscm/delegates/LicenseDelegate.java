/*
 * Shows the licence page and, when a full administrator sends an editmode, applies a key or asks
 * for the trial licence. Editmodes from other users are ignored without an error. A successful
 * change is written to the audit log, with the key for set and null for the trial. Any failure,
 * whether from the licence object or a JspException, becomes the page error.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Shows the licence page. A full administrator may enter a licence key (editmode "set",
 * parameter "licensekey") or take the one-off trial licence (editmode "trial").
 */
public class LicenseDelegate implements RequestDelegate
{
	private static Logger log = Logger.getLogger(LicenseDelegate.class);
	public static final String LICENSE_PAGE = "../jsp/cfg_license.jsp";
	public static final String RP_KEY = "licensekey";

	public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
	{
		String editmode = request.getParameter("editmode");
		License lic = SystemBean.getInstance().getLicense();
		String errmsg = null;

		if (editmode != null && ss.isFullAdmin())
		{
			try
			{
				// Set without a key parameter does nothing, like an unknown editmode.
				if (editmode.equalsIgnoreCase("set") && request.getParameter(RP_KEY) != null)
				{
					String key = request.getParameter(RP_KEY);
					// Null means the key was accepted; anything else is the error shown on the
					// page.
					errmsg = lic.applyLicensekey(key);
					if (errmsg == null)
						Audit.logLicense(ss.getUsername(), key);
				}
				else if (editmode.equalsIgnoreCase("trial"))
				{
					if (lic.autoGen())
						Audit.logLicense(ss.getUsername(), null);
					else
						errmsg = lic.getErrMsg();
				}
			}
			catch (JspException e)
			{
				log.error("licence change failed: " + e.getMessage());
				errmsg = e.getMessage();
			}
		}

		ErrTag.setError(request, errmsg);
		request.setAttribute("lastcmd", "license");
		request.getRequestDispatcher(LICENSE_PAGE).forward(request, response);
		return true;
	}
}
