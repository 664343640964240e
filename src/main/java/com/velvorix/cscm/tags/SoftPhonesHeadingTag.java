/*
 * Adapts the shared results heading for the softphone status table: it adds an empty 10%-wide
 * column on the right, builds links on the statussoftphones command, and takes messages from
 * ServerResources.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsHeadingTag;

import javax.servlet.jsp.JspException;

public class SoftPhonesHeadingTag extends ResultsHeadingTag {
	
	@Override
	protected void rightOfFields() throws JspException {
		print(" <td width=\"10%\" class=\"titlerow\" align=\"center\">");
		print("</td>");
	}

	@Override
	protected String servletPath() {
		return "../servlet/cscm?cmd=statussoftphones&editmode=";
	}

	@Override
	protected String reportNoResults() {
		// The no-rows text uses the general.alarms.norows message key.
		return getLocalized("general.alarms.norows");
	}

	@Override
	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}

}
