/*
 * Setting whose first "|"-separated part must be one of a fixed list of values.
 */
package com.velvorix.cscm.admin;

/**
 * used to track settings limited to a set of possible values
 */
public class SettingEnum extends Setting
{
    public static final String NO_OVERRIDE = "nooverride";
    public static final int ENUM_PART = 0;

    private String[] possvals;

    public SettingEnum()
    {
    }

    public SettingEnum(String key, String defaultValue, String[] possvals)
    {
        super(key, defaultValue);
        this.possvals = possvals;
    }

    @Override
    public String getValue()
    {
        // Returns only the part before the first separator, so "french|extra" reads as "french".
        return getPart(ENUM_PART);
    }

    @Override
    public boolean isValid(String newval)
    {
        // Only the first part is matched, case-insensitively; the length limit is checked only
        // after a match.
        String newenum = getPart(ENUM_PART,newval);
        for (String possval : possvals)
            if (possval.equalsIgnoreCase(newenum))
                return super.isValid(newval);
        
        return false;
    }

	/**
	 * @return the possible values
	 */
	public String[] getPossvals() {
		return possvals;
	}


}
