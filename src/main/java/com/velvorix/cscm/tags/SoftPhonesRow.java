package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.tags.ResultsRowTag;
import com.velvorix.utils.tags.ResultsRowsTag;

import javax.servlet.jsp.JspException;

/**
 * this tag is reponsible for outputting the details of a phone.
 * It works as a row tag inside a ResultsRowsTag, which provides the current row and row class.
 */
public class SoftPhonesRow extends ResultsRowTag {
	
	/**
	 * implements ResultsRowTag method for outputting cells to the right of the table
	 * @param crs the cachedresultset row being iterated through
	 * @param outer is the parent tag of this class, in this case a ResultsRowsTag class 
	 */
	@Override
	protected void rightOfResults(CachedResultSet crs, ResultsRowsTag outer) throws JspException {
		String spnum=crs.getRow(outer.getCurrent()).getColumn("station").toString();
		print("<td align=\"right\" class=\"" + outer.getRowclass() + "\"><A HREF=\"cscm?cmd=statussoftphones&resetstn=" + spnum + "&token=" + pageContext.getSession().getAttribute("token") + "\">" + getLocalized("general.command.reset") + "</a></td>");
	}
	
	/**
	 * get a resource for the current locale
	 * @param token the key in the resource file
	 * @return the resource for the key
	 */
	protected String getLocalized(String token) {
		return ServerResources.getMessage(token,pageContext);
	}
}
