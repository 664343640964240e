/*
 * Prints the pager links under a results list, from the page number, row count and page size held
 * in the session state. doEndTag works out the page count and writes links through doLink:
 * previous, first, a window of up to two pages either side with "..." skips, last, next and show
 * all. Every link calls the given JavaScript function with its page number.
 */
package com.velvorix.utils.tags;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This goes on at the bottom of the page, and will calculate the number of pages, display
 * the next 2 and prev 2 pages at the current page, and a Show All shortcut
 *
 */
public class PageSelectTag extends SWHHTagSupport
{

	// -------------------------- member attributes -----------------------------

	private String jscriptfunction;
	private boolean disableall;

	private int currentpage;

	// -------------------------------- methods ---------------------------------

	public void setJscriptfunction( String jscriptfunction )
	{
		this.jscriptfunction = jscriptfunction;
	}


	public void setDisableall( String disableall )
	{
		this.disableall = Boolean.valueOf( disableall ).booleanValue();
	}


	@Override
	public void setPageContext( PageContext pageContext )
	{

		super.setPageContext(pageContext);

		// Sets disableall back to false for each new page context, so a reused handler whose
		// disableall attribute is not set again shows the Show All link.
		this.disableall = false;

	}

	public int doEndTag() throws JspException
	{

		String previous    = this.getLocalized("pager.caption.previous");
		String next        = this.getLocalized("pager.caption.next");
		String showall     = this.getLocalized("pager.caption.showall");
		String showpages   = this.getLocalized("pager.caption.showpages");

		SessionState ss = SessionState.getFromPageContext( pageContext );


		currentpage = ss.getPage();

		CachedResultSet crs = ss.getCrs();
		int rows = crs!=null ? crs.getRows() : 1;
		int pageSize = ss.getLayout().getPageSize();

		// Rounds the page count up: 45 rows at 10 a page gives (44 / 10) + 1 = 5 pages.
		int maxpage = ((rows - 1) / pageSize) + 1;

		// One page or less needs no pager. With no result set, rows is taken as 1, so nothing is
		// printed.
		if( rows <= pageSize )  return EVAL_PAGE;

		// page 0 means everything is shown
		if( currentpage == 0 )
		{
			doLink( showpages, 1 );
			return EVAL_PAGE;
		}

		// Show the <-Prev link
		if( currentpage > 1 )
		{
			doLink( previous, currentpage - 1 );
		}

		// Window example: page 6 of 12 gives min 4 and max 8, so the output is 1, "..." to 3, 4 to
		// 8, "..." to 9, then 12.
		int min = currentpage - 2;
		int max = currentpage + 2;

		if( maxpage > 1 )  doLink(null, 1);

		if( min > 2 )
		{
			// Show a 3-page back skip
			doLink( "...", currentpage - 3 );
		}

		// Clamped to 2 and maxpage - 1 because the first and last pages are printed on their own.
		for( int i = Math.max(min, 2); i <= Math.min(max, maxpage - 1); i++ )
		{
			doLink( null, i );
		}

		if( max < maxpage-1 )
		{
			// Show skip for 3 pages
			doLink( "...", currentpage + 3 );
		}

		if( maxpage > 1 )  doLink(null, maxpage);

		if( currentpage < maxpage )
		{
			doLink( next, currentpage + 1 );
		}

		if( !disableall )
		{
			doLink( showall, 0 );
		}

		return EVAL_PAGE;
	}




	private void doLink( String label, int target ) throws JspException
	{

		// The current page is printed in bold and not linked. Page 0, the show-all view, matches
		// only the Show All link.
		if( target == currentpage )
		{

			println( "&nbsp;<b>" + target + "</b>" );

		}

		else
		{

			String link = label != null ? label : Integer.toString( target );

			println( "&nbsp;<a href=\"#\" onclick=\"" + jscriptfunction + "(" + target +
						   "); return false;\">" + link + "</a>" );

		}

	}



	@Override
	protected String getLocalized(String token)
	{
		return ServerResources.getMessage(token, pageContext);
	}


}
