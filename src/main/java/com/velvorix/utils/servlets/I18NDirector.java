package com.velvorix.utils.servlets;

import com.velvorix.utils.i18n.I18NBundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A demonstration servlet that redirects the user's request to a localized
 * version of the page built from the root and post parameters.
 */

public class I18NDirector extends HttpServlet {
    
    public I18NDirector() {
        
    }
    
    /**
     * Redirects to "<base><root>_en<post>". The base is the request URL with everything from
     * "/servlet/i18ndirector" onward cut off.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // plan out the URL we want to send the user back to
        StringBuffer rurl=request.getRequestURL();
        int start=rurl.lastIndexOf("/servlet/i18ndirector");
        rurl.delete(start,rurl.length());
        String base=rurl.toString();
        String root=request.getParameter("root");
        rurl.append(root);
        
        // the page is always localized to English
        new I18NBundle("com.velvorix.cscm.resources.AdminResources",request,Locale.ENGLISH);
        String post=request.getParameter("post");        
        rurl.append("_");
        rurl.append("en");
        rurl.append(post);
        String target=rurl.toString();
        // Because root and post come from the request, the redirect only goes ahead when the
        // target keeps the request's protocol and authority. Anything else gets a 400.
        if (!sameOrigin(base,target)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        response.sendRedirect(target);
    }

    /**
     * Returns true only when both URLs parse and share the protocol and host:port, compared
     * case-insensitively.
     */
    private static boolean sameOrigin(String base, String target) {
        // A CR or LF in the target could split the Location header, so such targets are always
        // refused.
        if (target.indexOf('\r')>=0 || target.indexOf('\n')>=0)
            return false;
        try {
            URL b=new URL(base);
            URL t=new URL(target);
            // A base with no authority never matches, so a target without a host cannot pass.
            return b.getProtocol().equalsIgnoreCase(t.getProtocol())
                && b.getAuthority()!=null
                && b.getAuthority().equalsIgnoreCase(t.getAuthority());
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
