/*
 * Gives nested message tags a translation bundle for the tag's body. doStartTag builds the bundle
 * from root, the request and English, and translate then answers through it.
 */
package com.velvorix.utils.tags;

import com.velvorix.utils.i18n.I18NBundle;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
* This is a straightforward tag for retrieving internationalised strings
*
*/
public class I18NBundleTag extends TagSupport
{

	// -------------------------- member attributes -----------------------------

	private String root;
	private I18NBundle bundle;

	// --------------------------------- methods --------------------------------

	public void setRoot(String root)
	{
		this.root = root;
	}


	public int doStartTag() throws JspException
	{
		// Built again on every start, so translate only works between doStartTag and release,
		// while the body runs; with no bundle it throws a NullPointerException.
		bundle = new I18NBundle(root, pageContext.getRequest(), Locale.ENGLISH);

		return EVAL_BODY_INCLUDE;
	}


	public String translate( String key )
	{
		return bundle.translate(key);
	}


	public void release()
	{
		bundle = null;
	}



}
