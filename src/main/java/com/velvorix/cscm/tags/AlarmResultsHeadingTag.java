package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsHeadingTag;

import javax.servlet.jsp.JspException;

/**
 * This tag emits a complete i-AccessRec results table heading for the 
 * alarms page. It emits a <table> element and header row.
 * 
 * This tag interacts closely with the AlarmResultsRow tag.
 * 
 */
public class AlarmResultsHeadingTag extends ResultsHeadingTag
{
    /**
     * The checkbox column is static and just displays the word select.
     * @throws JspException
     */
    protected void leftOfFields() throws JspException
    {
        // Header cell over the checkbox column that AlarmResultsRow emits on the left of each row;
        // both tags must keep the same column count.
        print(" <td class=\"titlerow\" align=\"center\">");
        print(getLocalized("general.label.select"));
        print("</td>");
    }

    /**
     * Override the unneeded method to do nothing.
     * @throws JspException
     */
    protected void rightOfFields() throws JspException
    {
    }

    /**
     * Tells sort function where to send the user.
     * 
     * @return Servlet name
     */
    protected String servletPath()
    {
        // The sort function appends to this URL, so it must end with the open "editmode="
        // parameter.
        return "../servlet/cscm?cmd=alarms&editmode=";
    }

    /**
     * Returns custom text when no rows found.
     * @return No rows text
     */
    protected String reportNoResults()
    {
        return getLocalized("general.alarms.norows");
    }

    /**
     * Override the ancestor, and grab an external localized string.
     * @param key The stem name
     * @return locale and user specific text
     */
    protected String getLocalized(String key)
    {
        // Uses ServerResources instead of the SystemBean lookup from AdminTagSupport.
        return ServerResources.getMessage(key, pageContext);
    }
}
