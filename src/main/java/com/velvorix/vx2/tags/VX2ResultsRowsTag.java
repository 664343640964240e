/*
 * At the end of the rows, writes a hidden inum_ field valued "on", as a ticked checkbox would
 * submit, for each inum still in the session's set, so those selections are posted again on the
 * next submit.
 */
package com.velvorix.vx2.tags;

import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.ResultsRowsTag;

import java.util.Iterator;

import javax.servlet.jsp.JspException;

public class VX2ResultsRowsTag extends ResultsRowsTag {
	
	// writes hidden fields for the inums still in the session's set
	
	public int doEndTag() throws JspException {
        Iterator i = SessionState.getFromPageContext(pageContext).
                                                 getInumSet().
                                                 iterator();
        while (i.hasNext()) {
            Long inum = (Long) i.next();
            println("       <input type=\"hidden\" " +
                    "name=\"inum_" + inum + "\" value=\"on\">");
        }
        return EVAL_PAGE;
    }

}
