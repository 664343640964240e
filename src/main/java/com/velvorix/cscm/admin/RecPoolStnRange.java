/*
 * Pooled range with an added owner setting of up to 16 characters; a non-empty owner marks the
 * range as advanced and is shown, HTML-escaped, in the detail text.
 */
package com.velvorix.cscm.admin;

import com.velvorix.util.html.HTMLUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * A pool group that keeps count of usage and has an owner
 */
public class RecPoolStnRange extends PooledStnRange
{
    public static final String OWNER = "owner";

    public RecPoolStnRange()
    {
        super();
        settings.add(new SettingString(getSettingKey(OWNER), "", 0, 16));
    }

    @Override
    public String getOwner()
    {
        // Owner is compared in lower case; a null raw value stays null.
        String owner = settings.get(getSettingKey(OWNER)).getRawValue();
        return owner != null ? owner.toLowerCase() : null;
    }

    @Override
    public boolean isAdvanced()
    {
        return ((getOwner() != null && getOwner().length() > 0) || super.isAdvanced());
    }

    @Override
    public String getDetail(HttpServletRequest request)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getDetail(request));
        // An empty owner adds nothing to the detail text.
        if (getOwner() != null && getOwner().length() > 0)
        {
            sb.append(SystemBean.getLocalized(request,"stnrange.owner.detail",HTMLUtils.escapeHtmlSpecials(getOwner()),null));
            sb.append("<br>");
        }
        return sb.toString();
    }
}
