package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsHeadingTag;

/**
 * This tag emits a complete i-AccessRec results table heading for the 
 * audit page.
 * 
 * This tag interacts closely with the AuditResultsRow tag.
 * 
 */
public class AuditResultsHeadingTag extends ResultsHeadingTag
{
    /**
     * Tells sort function where to send the user.
     * 
     * @return Servlet name
     */
    protected String servletPath()
    {
        // The sort function appends to this URL, so it must end with the open "editmode="
        // parameter.
        return "../servlet/cscm?cmd=audit&editmode=";
    }

    /**
     * Returns custom text when no rows found.
     * @return No rows text
     */
    protected String reportNoResults()
    {
        // Reuses the alarms "no rows" key for the audit page.
        return getLocalized("general.alarms.norows");
    }

    /**
     * Override the ancestor, and grab an external localized string.
     * @param key The stem name
     * @return locale and user specific text
     */
    protected String getLocalized(String key)
    {
        return ServerResources.getMessage(key, pageContext);
    }
}
