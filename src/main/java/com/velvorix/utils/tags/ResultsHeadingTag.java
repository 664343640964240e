package com.velvorix.utils.tags;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.layout.Column;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;

import javax.servlet.jsp.JspException;

/**
 * This cannot be used directly, as it doesn't have the appropriate strings for the report
 * or servlet. There is a specific such class to use as well for each type of report.
 * <p>
 * If there are no results, it adds a row with the report's no-results message
 */
public abstract class ResultsHeadingTag extends SWHHTagSupport
{

    // ---------------------------------------- methods ---------------------------------------------


    public int doEndTag() throws JspException
    {

        SessionState ss = SessionState.getFromPageContext( pageContext );
        CachedResultSet crs = ss.getCrs();

        println( "      <tr>" );

        leftOfFields();


        Layout layout = ss.getLayout();


        for( int i = 0; i < layout.getColumnCount(); i++ )
        {

            Column col = layout.getColumn( i );

            print( "      <td class=\"titlerow\"><nobr>" + col.getDisplayName(pageContext) );

            // Sort buttons are only worth showing when there are at least two rows.
            if( crs != null && crs.getRows() > 1 )
            {
                doSortButton( ss, col, false );
                doSortButton( ss, col, true );
                println( "</nobr>" );
            }

            else
            {
                println( "</nobr>" );
            }

		    // An underlined column gets a hidden field and a doUnder_ function that submits the
		    // form with the clicked row's inum; ResultsRowTag writes the links that call it.
		    if (col.getUnderline())
		    {

			    println("       <input type=\"hidden\" name=\"under_"+col.getName()+"\" value=\"\"/>");
			    println("       <script language=JavaScript>");
			    println("       function doUnder_"+col.getName()+"(inum) {");
			    // The form name is fixed as "searchPanel"; the page form must use that name.
			    println("         document."+"searchPanel"+".under_"+col.getName()+".value=inum;");
			    println("         document."+"searchPanel"+".submit();");
			    println("       }");
			    println("       </script>");

	    }

            println( "      </td>" );

        }

	    rightOfFields();

        println( "      </tr>" );

        // The no-results row spans the layout columns plus the two extra ones.
        if( crs == null || crs.getRows() == 0 )
        {
            println( "<tr><td colspan=\"" + (2 + layout.getColumnCount()) +
                     "\" class=\"oddrow\">" + reportNoResults() + "</td></tr>" );
        }


        return EVAL_PAGE;

    }


    protected void leftOfFields() throws JspException
    {
        // for override

    }


    protected void rightOfFields() throws JspException
    {
        // for override
    }


	protected abstract String servletPath();


	/**
     * the message to use if there are no observations
     */
    protected abstract String reportNoResults();


    /** sort button
    */
    protected void
    doSortButton( SessionState ss, Column col, boolean ascending ) throws JspException
    {

        // This bit works out which image will indicate what:
        boolean active = ss.getSortColumn().equalsIgnoreCase( col.getName() ) &&
                ascending == ss.isSortAscending();


        String dir     = null;
        String tooltip = null;
        String src     = null;



        // Active overrides everything else:
        if( active )
        {
            tooltip = getLocalized("results.tooltip.activesort");

            if( ascending )           src = "../images/inny_up_red.gif";
            else                      src = "../images/inny_down_red.gif";
        }

        else if( ascending )
        {
            dir = "asc";
            tooltip = getLocalized("results.tooltip.sortasc");
            src = "../images/outy_up.gif";
        }

        else
        {
            dir = "desc";
            tooltip = getLocalized("results.tooltip.sortdesc");
            src = "../images/outy_down.gif";
        }



        // An active button has no link, since choosing the same sort again does nothing.
        if( !active )
        {
            print( "<a href=\"#\" onclick=\"doSort('" + col.getName() + "','" + dir + "');" +
                   " return false;\">" );
        }

        // Render the image, wrapped in a link if it is not active.

        print( "<img border=\"0\" alt=\"" + tooltip + "\"" +
               " src=\"" + src + "\"/>" );

        if( !active )  print( "</a>" );

    }


}
