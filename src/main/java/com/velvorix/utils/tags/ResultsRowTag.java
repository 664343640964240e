/*
 * Writes the table cells for one result row inside a ResultsRowsTag, one cell per layout column.
 * The row index and the even/odd cell class come from the enclosing tag. Each value is read from
 * the session's result set and formatted by a formatter chosen by column type. Unless the column
 * is raw, the value is escaped. Subclasses can add cells on either side through leftOfResults and
 * rightOfResults.
 */
package com.velvorix.utils.tags;

import com.velvorix.cscm.layout.AlarmLevelFormatter;
import com.velvorix.util.database.CachedItem;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.utils.layout.BaseFormatter;
import com.velvorix.utils.layout.Column;
import com.velvorix.utils.layout.DateFormatter;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.layout.DirnFormatter;
import com.velvorix.vx2.layout.DurationFormatter;
import com.velvorix.vx2.layout.UCIDFormatter;

import javax.servlet.jsp.JspException;

public abstract class ResultsRowTag extends SWHHTagSupport
{


	// ------------------------------ methods ----------------------------

	/**
	 * This method forms a row for the current item of the enclosing
	 * ResultsRowsTag, fetched through the CachedResultSet in the
	 * session object, with one cell per layout column.
	 */
	public int doEndTag() throws JspException
	{

		// The enclosing ResultsRowsTag is required. Without one, outer is null and the getRowclass
		// call below fails.
		ResultsRowsTag outer = (ResultsRowsTag)(findAncestorWithClass(
				this, ResultsRowsTag.class));


		SessionState ss = SessionState.getFromPageContext( pageContext );
		Layout  layout  = ss.getLayout();
		CachedResultSet crs = ss.getCrs();

		leftOfResults(crs, outer);

		for( int i = 0; i < layout.getColumnCount(); i++ )
		{
			Column col = layout.getColumn( i );

			// The class alternates evenrow/oddrow from the outer tag's row counter, which starts
			// at 1, so the first row is oddrow.
			print( "     <td class=\""+outer.getRowclass()+"\"");


			String  width = col.getWidth();
			if (width != null && width.length() > 0)
			{
				print(" width=\"" + col.getWidth()+"\"");
			}

			print( ">" );

			int row = outer.getCurrent();
			// Stores the current row index in the session state before the cell's value is
			// formatted.
			ss.setRow(row);
			String colname = col.getName();
			int coltype = col.getType();

			String raw = crs.getRow(row).getColumn(colname).toString(getFormatter(coltype));
			// Raw columns skip escaping, so their values go into the page as HTML.
			String formatted = col.isRaw() ? raw : HTMLUtils.escapeHtmlSpecials(raw);

			// Underlined columns become a link to the row's item:

			if( col.getUnderline() )
			{
				// The row's inum value goes to the doUnder_ function that ResultsHeadingTag writes
				// for underlined columns; that function stores it in a hidden field and submits
				// the form.
				String inum = crs.getRow(outer.getCurrent()).
					getColumn("inum").toString();
				print("<a href=\"#\" onclick=\"doUnder_" + col.getName() +
						"(" + inum + "); \">" +
						formatted + "</a>");

				}
			else
			{
				print( formatted );
			}



			println( "</td>" );

		}

		rightOfResults(crs, outer);

		// Carry on evaluating the page.
		return EVAL_PAGE;

	}


	protected void leftOfResults(CachedResultSet crs, ResultsRowsTag outer) throws JspException
	{
	}


	protected void rightOfResults(CachedResultSet crs, ResultsRowsTag outer) throws JspException
	{
	}


	/**
	 * Type 5 and any unknown type fall back to BaseFormatter. A new formatter is made for every
	 * cell.
	 */
	private CachedItem.Formatter getFormatter(int type)
	{
		switch (type)
		{
			case 1: return new BaseFormatter(pageContext);
			case 2: return new DurationFormatter(pageContext);
			case 3: return new DateFormatter(pageContext);
			case 4: return new UCIDFormatter(pageContext);
			case 6: return new AlarmLevelFormatter(pageContext);
			case 7: return new DirnFormatter(pageContext);
			default: return new BaseFormatter(pageContext);
		}
	}

}
