/*
 * String setting whose value may contain only the digits and the * and # keys, on top of
 * SettingString's own checks.
 */
package com.velvorix.cscm.admin;

/**
 * extend the standard setting string to only allow diallable characters
 */
public class SettingDiallable extends SettingString
{
    public static final String DIALLABLEDIGITS = "0123456789*#";
    public SettingDiallable()
    {
        super();
    }

    public SettingDiallable(String key, String defaultValue,int minlen,int maxlen)
    {
        super(key, defaultValue,minlen,maxlen);
    }

    @Override
    public boolean isValid(String newval)
    {
        // The parent check runs first; then every character must be in DIALLABLEDIGITS. Example:
        // "12*#" is accepted, "12a" is not.
        if (super.isValid(newval))
        {
            for (int i = 0; i < newval.length(); i++)
                if (DIALLABLEDIGITS.indexOf(newval.charAt(i)) == -1)
                    return false;
            return true;
        }
        return false;
    }

}
