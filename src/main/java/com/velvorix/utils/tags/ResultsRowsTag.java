package com.velvorix.utils.tags;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;

/**
 * This goes around ResultsRowTag objects, and will skip evaluation if there are no rows <p>
 *
 * It picks up the session state, and therefore knows if there are any results, and if there are, then
 * it will resolve which ones it should deal with.
 */
public class ResultsRowsTag extends SWHHTagSupport
{

	// -------------------------------- member attributes -------------------------------
	private int current;
	private int last;
	private int row;

	// ---------------------------------- methods ---------------------------------------



	public int doStartTag() throws JspException
	{
		// Row counts from 1 for odd/even striping, independent of the data index.
		row = 1; // init for row highlighting
		SessionState ss = SessionState.getFromPageContext(pageContext);
		CachedResultSet crs = ss.getCrs();

		if ((crs == null) || (crs.getRows() == 0)) return SKIP_BODY;

		int page     = ss.getPage();

		int pageSize = ss.getLayout().getPageSize();

		// if there's a page number, use that to calc which entries to use

		if(page > 0)
		{
			// Pages are 1-based: page 3 at 10 per page covers indexes 20 to 29, with last clamped
			// to the final row.
			current = (page-1) * pageSize;
			last = page*pageSize - 1;
			if(last >= crs.getRows()) last = crs.getRows() - 1;
			if(current > last) return SKIP_BODY;
		}

		// otherwise, work through them all
		else
		{
			// Page 0 shows every row.
			current = 0;
			last = crs.getRows() - 1;
		}

		return EVAL_BODY_INCLUDE;
	}


	public int doAfterBody() throws JspException
	{
		// Post-increment: current is compared before it moves on, so the body runs once for each
		// index from current to last.
		if (current++ == last) return SKIP_BODY;
		row++;
		return EVAL_BODY_AGAIN;
	}


	public int getCurrent()
	{
		return current;
	}

	public String  getRowclass()
	{
		// The first row is "oddrow", matching the no-results row's class.
		return (row%2 == 0) ? "evenrow" : "oddrow";
	}


	@Override
	protected String getLocalized(String token)
	{
		return ServerResources.getMessage(token, pageContext);
	}




}
