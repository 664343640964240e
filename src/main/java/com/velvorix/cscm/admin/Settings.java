package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Represents all the settings that pool/bulk/stn/etc range entities can have. The settings
 * that can be maintained are read using reflection via the no-args constructor, which the
 * class must have for this to work.
 */
public class Settings extends ArrayList<Setting> {

    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(Settings.class);

    /**
     * Key used to persist all these settings. It is used as the prefix of the short
     * setting names.
     */
    private String key;

    /**
     * Constructs the setting with the key specified. This key is the fully qualified name including
     * package.
     * @param key the settings key to use.
     */
    public Settings(final String key) {
        super();
        this.key = key;
    }

    /**
     * Gets the settings key. This is the key that's used to persist this setting in the DB
     * @return the settings key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns true if this setting has persistence (i.e. the key is set to something). It will
     * always have settings set via the accessor and mutator, but it'll only be able to handle
     * emprically getting and setting against the database if this key is set.
     * @return true if the key is set, false otherwise.
     */
    public boolean isPersistent() {
        // An empty key counts as not persistent, the same as null.
        return key != null && key.length() > 0;
    }
    
    /**
     * Sets the settings key. This is the database key that's used to access the setting
     * @param key the settings key to use.
     */
    public void setKey(final String key) {
        this.key = key;

        // update the keys of all the settings contained here
        for (int i = 0; i < size(); i++) {
            final Setting testset = get(i);
            // Each child key goes through fullname. Example: with key "a.b", child "x" becomes
            // "a.b.x", while a child already holding a dot that does not start with one stays as
            // it is.
            testset.setKey(fullname(testset.getKey()));
        }
    }

    /**
     * Gets the named setting. This just searches the list.
     * @param name the name of the setting. It is a fully qualified name with package as well,
     * but may be specified not including the package if it's the same as the base package for this
     * object to minimise typing the same thing over and over again
     * @return the setting, or NULL if not found
     * @see #setKey(String)
     */
    public Setting get(final String name) {
        // Keys are matched ignoring case, and the first match is returned.
        final String fullname = fullname(name);
        for (int i = 0; i < size(); i++) {
            // test to see if this is currently set
            final Setting testset = get(i);
            if (testset.getKey().equalsIgnoreCase(fullname)) {
                return testset;
            }
        }

        // not found
        return null;
    }

    /**
     * A simplifying method to extract a setting's value trimmed. It returns non-null only
     * if the setting has value, meaning that the calling method need only check for null
     * to see if the value is filled in or not.
     * @param key database key to find at this level
     * @return trimmed contents of that database key, or NULL if it can't be found or is empty
     */
    public String getTrimmedStringOrNull(final String key) {
        final Setting s = get(key);
        if (s == null) {
            return null;
        }

        String value = s.getValue();

        if (value == null) {
            return null;
        }

        value = value.trim();
        if (value.length() == 0) {
            return null;
        }

        return value;
    }

    /**
     * Removes the named setting from the list. You don't normally want to do this.
     * It's used in rare cases where you want to remove a setting, and that setting is not
     * necessarily the last one, and you don't have access to the underlying list to be able
     * to do indexOf, and remove.
     * @param name the name of the setting. It is a fully qualified name with package as well,
     * but may be specified not including the package if it's the same as the base package for this
     * object to minimise typing the same thing over and over again
     */
    public void remove(final String name) {
        final String fullname = fullname(name);
        for (int i = 0; i < size(); i++) {
            // test to see if this is currently set
            final Setting testset = get(i);
            if (testset.getKey().equalsIgnoreCase(fullname)) {
                remove(i);
            }
        }
    }

    /**
     * Returns the fully qualified database key for the supplied key name.
     * @param name the short name
     * @return the full name, or the short name if it was already fully qualified.
     */
    private String fullname(final String name) {
        // name must not be null. With key "pool.1": "codec" gives "pool.1.codec", ".codec" also
        // gives "pool.1.codec", and "stnbulk.codec" is unchanged. With a null key, "codec" stays
        // "codec".
        final String prefix = key == null ? "" : key + ".";

        // first check if the name is fully qualified
        if (name.indexOf(".") == -1) {
            return prefix + name;
        }

        // check if it starts with a . which means to append if from the base key
        // not from the prefix
        if (name.startsWith(".")) {
            return (key == null ? "" : key) + name;
        }

        return name;
    }

    /**
     * Loads all the database records whose key starts with this settings key and adds
     * each of them to this collection as a setting.
     */
    public void prePopulate() {
        QueryHelper qh = null;
        try {
            qh = new CSCMQueryHelper();
            qh.prepareStatement("select * from settings where settingkey like ?");
            // Uses an SQL LIKE pattern, so any "_" or "%" in the key acts as a wildcard. A null
            // key becomes the pattern "null.%".
            qh.setString(1, getKey() + ".%");
    
            final ResultSet rs = qh.executeQuery();
            while (rs.next()) {
                // create a setting to hold these particulars
                final Setting s = new Setting(rs.getString("settingkey"), rs.getString("value"));
                add(s);
            }
        } catch (SQLException e) {
            // Rows read before the error stay in the list.
            log.error(e.getMessage());
        } finally {
            if (qh != null) {
                // The helper is closed on both the success and the error path.
                qh.close();
            }
        }
    }
}
