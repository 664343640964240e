package com.velvorix.utils.tags;

import javax.servlet.jsp.JspException;

/**
* This tag needs a partner I18NBundleTag, and looks for the first one in its ancestral line to locate
*	the bundle facade
*
*/

public class  I18NMessageTag extends SWHHTagSupport
{

	// ---------------------------------------- member attributes ------------------------------------------

	private String key;

	// ---------------------------------------- methods ----------------------------------------------------

	public int doEndTag() throws JspException
	{
		// The nearest enclosing bundle tag wins when several are nested.
		I18NBundleTag outer = (I18NBundleTag)findAncestorWithClass(this, I18NBundleTag.class);

		if (outer == null)
			throw new JspException("I18NMessage tag not inside a bundle tag");

		this.print(outer.translate(key));
		return EVAL_PAGE;
	}



	public void setKey(String key)
	{
		this.key = key;
	}



	@Override
	protected String getLocalized(String token)
	{
		// Not localized through this path; text comes from the bundle tag.
		return null;
	}



}
