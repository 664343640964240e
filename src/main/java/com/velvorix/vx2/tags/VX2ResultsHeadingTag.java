/*
 * Adapts the shared results heading to this viewer by supplying the servlet path, a speaker icon
 * cell left of the field headings, an action icon cell right of them, and the text shown when
 * there are no rows. Each hook fetches the session state from the page context on every call.
 */
package com.velvorix.vx2.tags;

import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.ResultsHeadingTag;
import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;

public class VX2ResultsHeadingTag extends ResultsHeadingTag {
	protected String servletPath() {
		return "../servlet/cscm?cmd=viewer&editmode=";
	}

	protected void leftOfFields() 
		throws JspException 
	{
		print  ("      <td class=\"titlerow\"><img name=\"imgPlayCall\" border=\"0\"");
		println(" src=\"../images/speaker.gif\" width=\"17\" height=\"16\" alt=\"\"/></td>");
	}

	protected void rightOfFields() 
		throws JspException 
	{
		SessionState ss = SessionState.getFromPageContext(pageContext);

        println("      <td class=\"titlerow\" nowrap=\"true\">");
        // Action icons appear only when the result set is populated and has at least one row; a
        // search whose query failed leaves it populated without a result set.
        if (ss.isResultSetPopulated() && (ss.getCrs() != null) && (ss.getCrs().getRows() > 0)) {    			
            if (ss.getActiveCallset()!=0) {
				print("<a href=\"#\" onclick=\"doDelete(); return false; \">");
                println("<img border=\"0\" src=\"../images/setdelete.gif\" " +
                        "width=\"16\" height=\"16\" alt=\"" + 
                        getLocalized("results.tooltip.delcallset")
                                                      + "\"/></a>");
            }

			print("<a href=\"#\" onclick=\"doAddPop(); return false; \">");
            println("<img border=\"0\" src=\"../images/setadd.gif\" " +
                    "width=\"16\" height=\"16\" alt=\"" + 
                    getLocalized("results.tooltip.addcallset") + "\"/></a>");
		
			if (ss.mayExport()) {	   
				print("<a href=\"#\" onclick=\"doExportPop(); return false; \">");
            	println("<img border=\"0\" src=\"../images/export.gif\" " +
                    	"width=\"16\" height=\"16\" alt=\"" + 
                    	getLocalized("results.tooltip.export") + "\"/></a>");
			}
        }
        println("</td>");
	}

	protected String reportNoResults() {
		SessionState ss = SessionState.getFromPageContext(pageContext);
		
		// Before any search the result set is not populated and nothing is reported; after a
		// search the localized no-rows message is returned.
		if (ss.isResultSetPopulated()) {
			return getLocalized("results.alert.norows");
		} else {
			return "";
		}
	}

	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}

}
