package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This tag loops thru the Settings stored in the request attribute named by
 * the "settingsobj" attribute.
 * 
 */
public class IterateSettingsTag extends Alternator
{
    private String settingsobj;
    private Settings settings;
    
    /**
     * Prepare the list of stuff to render
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        try {
            // settingsobj names the request attribute holding the Settings; if it was never set,
            // the lookup fails and ends in the exception below.
            settings=(Settings)pageContext.getAttribute(settingsobj, PageContext.REQUEST_SCOPE);
            if (settings == null)
            {
                throw new JspException("err.settingstag.invalid");
            }
            return super.doStartTag(settings.size());
        } catch (Exception e) {
            // Also wraps the "invalid" exception thrown just above, so that message becomes the
            // cause.
            throw new JspException("err.settingstag.exception", e);
        }
    }
    
    /**
     * Simple getter of the Setting
     * @return Current Setting
     */
    public Setting getSetting()
    {
        return settings == null || row >= settings.size()?
                null:
                settings.get(row);
    }
    
    public String getSettingsobj()
    {
        return settingsobj;
    }
    
    public void setSettingsobj(String settingsobj)
    {
        this.settingsobj=settingsobj;
    }

    /**
     * A simple wrapper for the settings' key getter.
     * @return Settings key
     */
    public String getKey()
    {
        // Throws if called before doStartTag has loaded the settings.
        return settings.getKey();
    }
}
