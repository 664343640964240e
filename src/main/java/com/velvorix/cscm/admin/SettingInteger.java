/*
 * Setting holding an integer as text, valid only within an inclusive min to max range.
 */
package com.velvorix.cscm.admin;

/**
 *
 * used to track integer settings
 */
public class SettingInteger extends Setting
{
    private int min;
    private int max; // inclusive

    public SettingInteger()
    {
    }

    public SettingInteger(String key, int defaultValue, int minval, int maxval)
    {
        super(key, Integer.toString(defaultValue));
        min = minval;
        max = maxval;
    }

    @Override
    public boolean isValid(String newval)
    {
        try
        {
            // A null or non-numeric value throws NumberFormatException and is rejected. Example:
            // with range 0 to 10000, "10000" passes and "10001" or "abc" fail.
            int putative = Integer.valueOf(newval).intValue();
            return putative >= min && putative <= max;
        } catch (NumberFormatException e)
        {
        }
        return false;
    }

    public int getIntValue()
    {
        return Integer.parseInt(super.getValue());
    }

    public boolean setIntValue(int newval, String user)
    {
        String raw = Integer.toString(newval);
        // Checks the range first and returns false without storing anything when it fails.
        if (isValid(raw))
            return setRawValue(raw, user);
        else
            return false;
    }

    /**
     * @return the min
     */
    public int getMin() {
	return min;
    }

    /**
     * @return the max
     */
    public int getMax() {
	return max;
    }  
}
