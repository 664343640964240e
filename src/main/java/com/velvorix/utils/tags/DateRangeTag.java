package com.velvorix.utils.tags;

import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Prints the input HTML of the DateRangeHelper stored in the request
 */
public class DateRangeTag extends SWHHTagSupport
{

	// --------------------------- static attributes ---------------------------
	private static Logger log = Logger.getLogger( DateRangeTag.class );


	// -------------------------------- methods ---------------------------------

	// this is when we do the work, when we have a DateRangeHelper to muck about with

	public int doEndTag() throws JspException
	{
		// The helper must be put in the request under DRH_ATTRIBUTE_NAME before the tag runs.
		DateRangeHelper drh = (DateRangeHelper)pageContext.getRequest().getAttribute(DateRangeHelper.DRH_ATTRIBUTE_NAME);

		if (drh!=null)
		{
			this.print(drh.getInputHTML());
		}
		else
		{
			// Missing helper is only logged; the page goes on with nothing printed.
			log.error( "No DateRangeHelper!");
		}

		return EVAL_PAGE;
	}

	@Override
	protected String getLocalized(String token)
	{
		return ServerResources.getMessage(token, pageContext);
	}


}
