package com.velvorix.cscm.admin;

/**
 * Settings for strings that get persisted in the database.
 */
public class SettingString extends Setting {

    /**
     * Minimum length of string.
     */
    protected int minlen;

    /**
     * Maximum length of string.
     */
    protected int maxlen;

    /**
     * Constructs an empty setting. This must be provided because it's used when the class
     * is instantiated via reflection, so none of the other methods even get a chance to execute
     * unless a constructor with no parameters exists.
     */
    public SettingString() {
        // With this constructor minlen and maxlen stay 0, so only empty strings pass isValid until
        // they are set.
        super();
    }

    /**
     * Stores the key and default value. This is chained to the super class's version of itself.
     * @param key the complete settings key (including the package)
     * @param defaultValue the default value. Returned via getValue if no one has set this
     * @param minlen minimum length
     * @param maxlen maximum length
     */
    public SettingString(final String key, final String defaultValue, final int minlen,
                         final int maxlen) {
        super(key, defaultValue);
        // minlen and maxlen are not checked against each other. If minlen exceeds maxlen, no value
        // can pass isValid.
        this.minlen = minlen;
        this.maxlen = maxlen;
    }

    /**
     * Returns true if the newval string is valid, and false otherwise. Most classes that extend
     * this class will immediately chain to here first
     * @param newval the new string
     * @return true if string is valid, false otherwise.
     */
    public boolean isValid(final String newval) {
        String newval2 = newval;

        if (newval2 == null) {
            // null is measured as the empty string, so it passes when minlen is 0. The parent
            // check receives "" and never null.
            newval2 = "";
        }

        // check it's the right length
        return newval2.length() >= minlen
            && newval2.length() <= maxlen
            && super.isValid(newval2);
    }

    /**
     * Returns the minimum length of string that will be accepted.
     * @return the minimum length
     */
    public int getMinlen() {
        return minlen;
    }

    /**
     * Returns the maximum length of string that will be accepted.
     * @return the maximum length
     */
    public int getMaxlen() {
        return maxlen;
    }
}
