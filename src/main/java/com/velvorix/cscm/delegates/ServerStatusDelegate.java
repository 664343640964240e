/*
 * Handles a server status request by reading the optional "command" parameter and, for "eject" or
 * "close", setting the shared SystemBean's DVD action to 1 or 2. It then stores any error message
 * and forwards to the status JSP.
 */
package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delegate for status (and control) of server.
 *  
 */
public class ServerStatusDelegate implements RequestDelegate
{
    /**
     * Process the optional DVD "eject" / "close" command, then forward to
     * the server status JSP.
     */
    public boolean doRequest(HttpServletRequest request, HttpServletResponse response, SessionState ss) throws ServletException, IOException 
    {
        // Stays null unless an exception is caught, so ErrTag receives null on success.
        String errmsg = null;
        
        try {
            String command =  request.getParameter("command");
            SystemBean sys = SystemBean.getInstance();
            // Matching ignores case; a missing or unrecognized command leaves the DVD action
            // unchanged.
            if ( (command != null) && (command.equalsIgnoreCase("eject")) ) 
               sys.setDvdaction( 1 );
            if ( (command != null) && (command.equalsIgnoreCase("close")) ) 
                sys.setDvdaction( 2 );
        } catch (Exception e){
            // Catching here lets the status page still render, with the failure message passed
            // through ErrTag.
            errmsg = e.getMessage();
            e.printStackTrace();
        }
        
        ErrTag.setError(request, errmsg);
        request.setAttribute("lastcmd", "statuscscm");
        request.getRequestDispatcher("../jsp/sta_cscm.jsp").forward(request, response);
        return true;
    }
}
