/*
 * Prints one localised label when the tag closes, the message stored under
 * general.label.hintclass, looked up through this page context's resources, and lets the page
 * carry on.
 */
package com.velvorix.utils.tags;

import com.velvorix.cscm.resources.ServerResources;

import javax.servlet.jsp.JspException;

/**
* prints the localised hint class label
*
*/
public class HintTag extends SWHHTagSupport
{

	// -------------------------------- methods ---------------------------------

	public int doEndTag() throws JspException
	{
		this.print(getLocalized("general.label.hintclass"));
		return EVAL_PAGE;
	}

	@Override
	protected String getLocalized(String token)
	{
		return ServerResources.getMessage(token, pageContext);
	}


}
