/*
 * Routes the viewer's pop-up requests once replay is confirmed as allowed. The subcmd parameter
 * chooses between the add-to-callset page and the export page.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ViewerPopDelegate implements RequestDelegate
{
  private static final Logger log = Logger.getLogger(ViewerPopDelegate.class);
  public static final String RP_SUBCMD = "subcmd"; 
  public static final String RPV_EXP = "exp"; 
  public static final String RPV_ADD = "add"; 

  public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException
  {
    if (!SystemBean.getInstance().getUsers().isReplayAllowed())
    {
      log.warn("ATTEMPT TO USE EXPORT BY " + ss.getUsername()); 
      request.getRequestDispatcher("../jsp/cfg_intro.jsp").forward(request, response);
      return(true); 
    }
    String cmd = request.getParameter(RP_SUBCMD);
    // Only "add" picks the add page; any other value, including null or "exp", forwards to export.
    if (RPV_ADD.equals(cmd))
    {
      request.getRequestDispatcher("../jsp/vxadd.jsp").forward(request, response);
    }
    else
    {
      request.getRequestDispatcher("../jsp/vxexport.jsp").forward(request, response);
    }
    return(true);
  }
}
