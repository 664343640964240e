/*
 * Lets a GET change the system log level through the level parameter and replies in plain text
 * saying whether it changed, unless reporting is disabled by a property.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		
		// Disabled only when cscm.disablereporting is true. The default false keeps the servlet
		// active; when disabled it answers 501.
		if (CSCMProperties.getBoolean("cscm.disablereporting", false)) {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Not Available");
			return;
		}
		
		String loglevel = request.getParameter("level");
		String message = "Log Level unchanged";
		if (loglevel != null) {
			// The level value is handed over without checks; with no level parameter the reply is
			// "Log Level unchanged".
			SystemBean.getInstance().setLogLevel(loglevel);
			message = "Log Level changed to " + loglevel;
		}
		
		response.setContentType("text/plain");		
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "no-cache");
		
		PrintWriter w = response.getWriter();
		w.println(message + "\n\r");
		w.close();
	}
}
