package com.velvorix.cscm.admin;

/**
 * SNMP Read Communities must not be public or private.
 */
public class SettingSNMPReadCommunity extends SettingString {

    /**
     * Constructs an empty setting. This must be provided because it's used when the class
     * is instantiated via reflection, so none of the other methods even get a chance to execute
     * unless a constructor with no parameters exists.
     */
    public SettingSNMPReadCommunity() {
        super();
    }

    /**
     * Constructs the setting with the key specified. This key is the fully qualified name including
     * package.
     * @param key the settings key to use.
     */
    public SettingSNMPReadCommunity(final String key) {
        // The default is an empty string with a minimum length of 0, so a new setting holds a
        // value that passes isValid.
        super(key, "", 0, 200000);
    }

    /**
     * Returns true if the newval string is valid, and false otherwise. The community string itself
     * must not be null, private or public.
     * @param newval the SNMP read community
     * @return true if string is valid, false otherwise.
     */
    public boolean isValid(final String newval) {
        // don't allow a missing community, or communities called public or private
        if (newval == null
             || newval.equalsIgnoreCase("public")
             || newval.equalsIgnoreCase("private")) {
            // Rejects null, and "public" or "private" in any letter case. Any other name falls
            // through to the length check.
            return false;
        }

        // The 0 to 200000 length bounds from the constructor still apply after the name check.
        return super.isValid(newval);
    }
}
