package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.utils.layout.DateFormatter;

import java.io.IOException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag emits an error message in a standard format using the localized
 * error message stored in the request, preceded by any license warning.
 * It needs to work together with a setError() method in any page that uses it.
 * 
 */
public class ErrTag extends TagSupport
{
    final public static String ERRMSG="errmsg";
    private String cols;
    
    /**
     * Use this call when the presence of an Exception to a page is not needed.
     * This method sets the stored error to "".
     * @param req HttpServletRequest to the page's servlet
     */
    static public void clearError(HttpServletRequest req)
    {
        // The empty string makes spitout print nothing, so the error row disappears.
        req.setAttribute(ERRMSG, "");
    }

    /**
     * Set an error message in the HttpServletRequest
     * @param req HttpServletRequest to the page's servlet
     * @param errmsg An error message key; null or empty is ignored
     */
    static public void setError(HttpServletRequest req, String errmsg)
    {
        // Null or empty messages never overwrite an error that is already stored.
        if (errmsg != null && errmsg.length() > 0) {
            req.setAttribute(ERRMSG, errmsg);
        }
    }
    
    /**
     * Pull the error if it is present, emit a row of table contents.
     * @throws JspException
     */
    public int doEndTag() throws JspException
    {
        try {
            // The license warning is printed before the page error, and each gets its own row.
            spitout(getWarningMsg(pageContext));
            spitout(SystemBean.getLocalized(pageContext, 
                    (String)pageContext.getAttribute(ERRMSG, PageContext.REQUEST_SCOPE)));
        } catch (Exception e) {
            throw new JspException("Error in ErrTag: " + e.toString());
        }
        return EVAL_PAGE;
    }
    
    private void spitout(String out) throws IOException
    {
        // A null message or an empty one prints no row at all.
        if (out != null && !out.equalsIgnoreCase("")) {
            // cols must match the column count of the enclosing table so the row spans it.
            pageContext.getOut().print("<tr><td colspan=\"" + cols + "\" align=\"left\" >" +
                "<table><tr><td valign=\"top\"><img border=\"0\" src=\"../images/error.gif\">" +
                "</td><td class=\"errormessage\" valign=\"top\">" + out + "</td></tr></table>" + 
                "</td></tr>");
        }
    }
    
    public void setCols(String cols)
    {
        this.cols=cols;
    }
    
    /**
     * Get any warning message for display to the user -- not part of an error.
     * @param pageContext
     * @return Warning message
     */
    public String getWarningMsg(PageContext pageContext)
    {
        SystemBean sys=SystemBean.getInstance();
        License lic=sys.getLicense();
        String warning=null;
        
        // Warnings appear only for timed licenses when CSIPO is enabled; otherwise the result is
        // null and nothing is printed.
        if (CSCMProperties.isCSIPO() && lic.isTimed()) {
            // A timed license with no expiry date is reported with its own message.
            if (lic.getExpiryDate() == null) {
                warning=SystemBean.getLocalized(pageContext, "csipo.license.notused");
            } else if (lic.isExpired()) {
                warning=SystemBean.getLocalized(pageContext, "csipo.license.expired");
            } else {
                Timestamp t=new Timestamp(lic.getExpiryDate().getTime());
                DateFormatter df=new DateFormatter(pageContext);
                String expirydate=df.format(t);
                // The formatted expiry date is passed as the message's first parameter.
                warning=SystemBean.getLocalized(pageContext, 
                        "csipo.license.timed", expirydate, null);
            }
        }
        return warning;
    }
}
