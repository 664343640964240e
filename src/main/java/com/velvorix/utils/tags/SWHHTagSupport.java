/*
 * Base for the JSP tags here. It writes to the page's output and turns any IOException into a
 * JspException that keeps the cause. Each subclass must supply getLocalized, and some return null.
 */
package com.velvorix.utils.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class SWHHTagSupport extends TagSupport
{


    // -------------------------------- methods -------------------------------------

    protected void print( String s ) throws JspException
    {
        try
        {
            pageContext.getOut().print( s );
        }

        catch( IOException e )
        {
            throw new JspException( "io exception: " + e.getMessage(), e );
        }
    }


    protected void println( String s ) throws JspException
    {
        try
        {
            pageContext.getOut().println( s );
        }

        catch( IOException e )
        {
            throw new JspException( "io exception: " + e.getMessage(), e );
        }
    }



	protected abstract String getLocalized(String token);

	// doubles every backslash so the string can be used in JavaScript
	protected String processBackSlash4JS(String s)
	{
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < s.length(); i++)
	    {
		char ch = s.charAt(i);
		// Each backslash is written twice: a\b becomes a\\b. All other characters are copied
		// unchanged.
		if (ch == '\\') sb.append(ch);
		sb.append(ch);
	    }
	    return sb.toString();
	}


}
