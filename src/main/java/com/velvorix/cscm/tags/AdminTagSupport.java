package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.utils.tags.SWHHTagSupport;

/**
 * All custom tags in this project are meant to run within one webapp so while 
 * the SWHHTagSupport offers a localization stub function for other projects,
 * we can implement it here in the base class for the all the tags.
 * 
 */
public class AdminTagSupport extends SWHHTagSupport
{
    /**
     * Fetch the localized text for a given key
     * @param key
     * @return the localized text
     */
    protected String getLocalized(String key)
    {
        // Every tag built on this base resolves text through SystemBean with the current page
        // context; subclasses that need another source override this method.
        return SystemBean.getLocalized(pageContext, key);
    }
}
