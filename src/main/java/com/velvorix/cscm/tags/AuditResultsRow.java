package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsRowTag;

/**
 * This tag emits one row of the audit results table.
 * 
 */
public class AuditResultsRow extends ResultsRowTag
{
    /**
     * Fetch the localized text for a given key
     * @param key
     * @return the localized text
     */
    protected String getLocalized(String key)
    {
        // Looks up text through ServerResources rather than the base tag's lookup.
        return ServerResources.getMessage(key, pageContext);
    }
}
