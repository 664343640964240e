/*
 * Prints the column count that a full-width results cell must span: the layout's columns plus two.
 * This is the same sum ResultsHeadingTag uses for the colspan of its no-results row.
 */
package com.velvorix.utils.tags;

import com.velvorix.utils.session.SessionState;

import javax.servlet.jsp.JspException;

public class ResultsColspanTag extends SWHHTagSupport
{

	// ---------------------------------------- methods ---------------------------------------------


	public int doEndTag() throws JspException
	{

		SessionState ss = SessionState.getFromPageContext( pageContext );

		// the layout's columns plus the two extra ones
		print(Integer.toString(ss.getLayout().getColumnCount()+2));

		return EVAL_PAGE;

	}

	@Override
	protected String getLocalized( String token )
	{
		// This tag looks up no messages, so it returns null.
		return null;
	}
}
