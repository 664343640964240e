/*
 * Adds a play control cell and a selection checkbox cell around each result row. The left cell
 * builds a replay token from the row's inum and the user, and passes the call's start time in
 * seconds to playCall. The right cell takes the row's inum out of the session's inum set, ticking
 * the box if it was there. The static df both formats the startedat column and parses it back,
 * under a lock on df because SimpleDateFormat is not thread-safe.
 */
package com.velvorix.vx2.tags;

import com.velvorix.cscm.servlets.ReplayToken;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.layout.BaseFormatter;
import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.ResultsRowTag;
import com.velvorix.utils.tags.ResultsRowsTag;
import com.velvorix.vx2.resources.ServerResources;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class VX2ResultsRowTag extends ResultsRowTag {
	private class ISODateFormatter extends BaseFormatter {
		public ISODateFormatter(PageContext pc) {
			super(pc);
		}

		public String format(Timestamp t) {
			synchronized (df) {
				return df.format(t);
			}
		}
	}

	// format used to write out and read back the start time
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
	
	protected void leftOfResults(CachedResultSet crs, ResultsRowsTag outer) 
		throws JspException 
		{
		long startedat, inum;
		String sinum = crs.getRow(outer.getCurrent()).
			getColumn("inum").toString();
		
		// A non-numeric inum becomes 0 for the token only; the onclick still carries the raw
		// string sinum.
		try {			
			inum = Long.parseLong(sinum);
		} catch (NumberFormatException nfe) {
			inum = 0;
		}

		ReplayToken rt = new ReplayToken("");
		
		String token = rt.createToken(inum, 
				                          SessionState.getFromPageContext(pageContext).getUsername());
		
		try {
			// The column is formatted through ISODateFormatter with df and parsed back by df,
			// giving epoch milliseconds; a parse failure becomes a JspException.
			synchronized (df) {
				startedat = 
				    df.parse(crs.getRow(outer.getCurrent()).
					             getColumn("startedat").
					             toString(new ISODateFormatter(pageContext))).
					getTime();                             // parse datestring!
			}
		} catch (ParseException pe) {
			throw new JspException("parse exception: " + pe.getMessage());
		}

		// Adds the default time zone's offset at that instant: with +3,600,000 ms,
		// 1,000,000,000,000 becomes 1,000,003,600,000 and startedat/1000 prints 1000003600.
		startedat = startedat + (long)Calendar.getInstance().getTimeZone().getOffset(startedat);
		
		println("     <td class=\"" + outer.getRowclass() + "\" " + 
			"nowrap=\"true\"><input type=\"radio\" name=\"currentcall\" " +
			"onclick=\"playCall(" + sinum + "," + 
			startedat/1000 + ",'" + token + "')\"/>" +
			"<acronym title=\"" + sinum + "\">&nbsp;</acronym></td>");
	}

	protected void rightOfResults(CachedResultSet crs, ResultsRowsTag outer) 
		throws JspException 
	{
		Set set = SessionState.getFromPageContext(pageContext).getInumSet();
        String inum = crs.getRow(outer.getCurrent()).getColumn("inum").toString();
        // remove both tests and takes the inum out of the set, so VX2ResultsRowsTag later writes
        // hidden fields only for the inums no row took out.
        String checked = set.remove(new Long(inum))?" checked":"";
		println("     <td align=\"center\" class=\"" + outer.getRowclass() +
		   	    "\"><input type=\"checkbox\" name=\"inum_" + inum + "\"" + 
				checked + "/></td>");
	}

	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}
}
