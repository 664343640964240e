package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.utils.tags.ResultsRowTag;
import com.velvorix.utils.tags.ResultsRowsTag;

import javax.servlet.jsp.JspException;

/**
 * This tag emits one row of the alarms results table, with a selection 
 * checkbox and text styled by the alarm severity.
 * 
 */
public class AlarmResultsRow extends ResultsRowTag
{
    /**
     * Emit an unchecked checkbox, and add a div for the colored text.
     * @param crs Results table
     * @param parent Results tag object
     * @throws JspException
     */
    protected void leftOfResults(CachedResultSet crs, ResultsRowsTag parent) throws JspException
    {
        // The checkbox value is the row's "alarmid", submitted under the name "id"; a null column
        // here throws a NullPointerException.
        String idval=crs.getRow(parent.getCurrent()).getColumn("alarmid").toString();
        print("<td align=\"center\" class=\"" + parent.getRowclass() + 
                "\"><input type=\"checkbox\" name=\"id\" value=\"" + 
                idval + "\"></td>");
        // Any severity other than 0 to 3 keeps an empty class, so the div is emitted unstyled.
        String divstyle="";
        String statecol=crs.getRow(parent.getCurrent()).getColumn("severity").toString();
        // Map the severity level (3 highest, 0 lowest) to a CSS class
        if (statecol.equalsIgnoreCase(Integer.toString(3))) {
            divstyle="errormessage";
        } else if (statecol.equalsIgnoreCase(Integer.toString(2))) {
            divstyle="minorerror";
        } else if (statecol.equalsIgnoreCase(Integer.toString(1))) {
            divstyle="warning";
        } else if (statecol.equalsIgnoreCase(Integer.toString(0))) {
            divstyle="info";
        }
        // This div stays open across the result fields and is closed by rightOfResults, so the two
        // methods must stay paired.
        print("<div class=\"" + divstyle + "\">");        
    }

    /**
     * Closes the styled div created by leftOfResults
     * @param crs Results table
     * @param parent Results tag object
     * @throws JspException
     */
    protected void rightOfResults(CachedResultSet crs, ResultsRowsTag parent) throws JspException
    {
        // Closes the div opened at the end of leftOfResults.
        print("</div>");        
    }

    /**
     * Fetch the localized text for a given key
     * @param key
     * @return the localized text
     */
    protected String getLocalized(String key)
    {
        return ServerResources.getMessage(key, pageContext);
    }

}
