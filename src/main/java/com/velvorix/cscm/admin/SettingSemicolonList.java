package com.velvorix.cscm.admin;

import java.util.StringTokenizer;

/**
 * This is a generic setting that represents a string which delimits the list
 * using semicolons as delimiters.
 */
public class SettingSemicolonList extends SettingString {

    /**
     * Constructs an empty setting. This must be provided because it's used when the class
     * is instantiated via reflection, so none of the other methods even get a chance to execute
     * unless a constructor with no parameters exists.
     */
    public SettingSemicolonList() {
        super();
    }

    /**
     * Stores the key and default value. This is chained to the super class's version of itself.
     * @param key the complete settings key (including the package)
     * @param defaultValue the default value. Returned via getValue if no one has set this
     * @param minlen minimum length
     * @param maxlen maximum length
     */
    public SettingSemicolonList(final String key, final String defaultValue, final int minlen,
                                final int maxlen) {
        super(key, defaultValue, minlen, maxlen);
    }

    /**
     * Returns the number of entries in the list.
     * @return the number of entries
     */
    public int getNumEntries() {
        int n = 0;

        final String raw = getRawValue();
        if (raw == null) {
            return 0;
        }

        // StringTokenizer skips empty tokens, so "a;;b" counts as 2 entries, and "", " " or ";"
        // count as 0.
        final StringTokenizer st = new StringTokenizer(raw.trim(), ";");
        while (st.hasMoreTokens()) {
            st.nextToken();
            n++;
        }

        return n;
    }

    /**
     * Returns the nth entry in the list.
     * @param wanted which entry?
     * @return the nth entry, or null if there is no such entry
     */
    public String getNthEntry(int wanted) {
        int n = 0;

        final String raw = getRawValue();
        if (raw == null) {
            return null;
        }

        final StringTokenizer st = new StringTokenizer(raw.trim(), ";");
        while (st.hasMoreTokens()) {
            if (n == wanted) {
                // wanted is zero based. A negative index, or one past the last entry, gives null.
                return st.nextToken();
            }

            st.nextToken();
            n++;
        }

        return null;
    }

    /**
     * Returns the entries in the semicolon list as an array.
     * @return the fields in the list.
     */
    public String[] getEntries() {
        final String rawValue = getRawValue();
        // A value holding a single space is not empty here, so it gives one entry, " ".
        if (rawValue == null || rawValue.length() == 0) {
            return new String[0];
        }

        // Unlike the tokenizer, split keeps inner empty fields, drops trailing ones and does not
        // trim. "a;;b" gives three entries here but getNumEntries counts 2.
        return rawValue.split(";");
    }

    /**
     * Sets the value after carrying out a small amount of tidying up.
     * @param value the new value for this setting
     * @param user the user changing it
     * @return true if the value has been changed, false otherwise
     */
    public boolean setRawValue(final String value, final String user) {
        final StringBuffer sb = new StringBuffer();

        // eliminate white space around semicolons, and
        // drop any semicolons that were added by accident
        final StringTokenizer st = new StringTokenizer(value.trim(), ";");
        while (st.hasMoreTokens()) {
            if (sb.length() > 0) {
                sb.append(';');
            }

            sb.append(st.nextToken().trim());
        }

        // if we produce a zero-length string, make it minimally the space character
        if (sb.length() == 0 && value.length() > 0) {
            sb.append(' ');
        }

        return super.setRawValue(sb.toString(), user);
    }
}
