/*
 * Boolean setting stored as the text "true" or "false" and read back through isSet.
 */
package com.velvorix.cscm.admin;

import javax.servlet.http.HttpServletRequest;

/**
 * used to track a boolean as one of a list of settings
 */
public class SettingBoolean extends Setting
{
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public SettingBoolean()
    {
    }

    public SettingBoolean(String key, boolean defaultValue)
    {
        super(key, Boolean.toString(defaultValue));
    }

    @Override
    public boolean setValue(HttpServletRequest req, String prefix, String user)
    {
        String value = req.getParameter(swapkey(prefix, getParamName()));
        // Form values "checked", "yes", "true" and "on", in any case, store "true"; anything else,
        // including an absent parameter such as an unchecked checkbox, stores "false".
        value = value != null
                && (value.equalsIgnoreCase("checked")
                    || value.equalsIgnoreCase("yes")
                    || value.equalsIgnoreCase("true")
                    || value.equalsIgnoreCase("on"))
                ? "true" : "false";
        return super.setRawValue(value, user);
    }

    /**
     *
     * @return true if the value is yes or true
     */
    public boolean isSet()
    {
        String s = super.getValue();
        // Accepts "yes" as well as "true", ignoring case, so values stored in either form read as
        // set.
        return s != null && (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true"));
    }

    public boolean setValue(boolean value, String user)
    {
        return super.setRawValue(value ? "true" : "false", user);
    }

    @Override
    public void setAttributes(HttpServletRequest req)
    {
        super.setAttributes(req);
    }

}
