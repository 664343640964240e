package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.html.HTMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * encapsulate individual settings
 * The base class handles a single String
 */
public class Setting
{
    private static Logger log = Logger.getLogger(Setting.class);
    public static final String ROOT = "setting.";
    public static final String VALUE = ROOT + "value.";
    public static final String RULE = ".rule";
    public static final String HINT = ".hint";
    public static final String LOCKWARNING = ".lockwarning";
    public static final int MAX_SETTING_LENGTH = 200000;
    public static final String SEPARATOR = "|"; // used by settings that are multi part
    /**
     * A key with no dot is held only in memory and never read from or written to the database.
     */
    private String key; // a key containing a dot makes the setting persistent
    protected String value;
    private boolean individuallyaudited = true;

    public Setting()
    {
    }

    public Setting(String key, String defaultValue)
    {
        init(key, defaultValue);
    }

    /**
     * Loads a persistent value from the settings table, or inserts the default when the key has no
     * row. A SQL error is logged and leaves the value unset.
     */
    private void init(String key, String defaultValue)
    {
        this.key = key;
        if (isPersistent())
        {
            QueryHelper qh = null;
            try
            {
                qh = new CSCMQueryHelper();
                qh.prepareStatement("select value from settings where settingkey=?");
                qh.setString(1, key);
                ResultSet rs = qh.executeQuery();
                if (rs.next())
                {
                    setFromDBString(rs.getString(1));
                    if (value == null)
                        value = ""; // can be null from db
                } else
                {
                    qh.close();
                    qh = null;
                    qh = new CSCMQueryHelper();
                    qh.prepareStatement("insert into settings values (?,?)");
                    qh.setString(1, key);
                    value = defaultValue;
                    // The default is stored through getDBString, so subclasses write it in their
                    // stored form.
                    qh.setString(2, getDBString());
                    qh.executeUpdate();
                }
            } catch (SQLException e)
            {
                log.error("sql exception reading/creating setting: " + e.getMessage());
            } finally
            {
                if (qh != null)
                    qh.close();
            }
        } else
            value = defaultValue;
    }

    /**
     * decrypt if necessary
     * @param indb String
     */
    public void setFromDBString(String indb)
    {
        value = indb;
    }

    /**
     * encrypt if necessary
     * @return String
     */
    public String getDBString()
    {
        return value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        boolean waspersistent = isPersistent();
        this.key = key;
        // A key that becomes persistent loads or creates its row, with the current value as the
        // default.
        if (isPersistent() && !waspersistent)
            init(key, value);
    }

    /**
     * return the value as shown; subclasses may transform it
     * @return String
     */
    public String getValue()
    {
        return value;
    }

    /**
     * the stored value, untransformed
     * @return String
     */
    public String getRawValue()
    {
        return value;
    }

    /**
     * update the value from the request.
     */
    public boolean setValue(HttpServletRequest req, String prefix, String user)
    {
        // The request parameter name has its leading "setting." part replaced by the prefix, and
        // the value is written as part 0.
        String newval = req.getParameter(swapkey(prefix, getParamName()));
        return setPart(0, newval, user);
    }

    /**
     * put the value into the request attributes under the parameter name
     */
    public void setAttributes(HttpServletRequest req)
    {
        req.setAttribute(getParamName(), getValue());
    }

    /**
     * @param s setting whose raw value is copied
     */
    public boolean setValue(Setting s, String user)
    {
        return setRawValue(s.getRawValue(), user);
    }

    /**
     * Null becomes the empty string. An invalid value returns false; an unchanged value returns
     * true without writing. A change of case counts as a change.
     */
    public boolean setRawValue(String value, String user)
    {
        if (value == null)
            value = "";
        if (!isValid(value))
            return false;

        else if (!this.value.equals(value)) // a change of case counts as a change
        {
            String oldvalue = this.value;
            this.value = value;
            boolean special = key.equals("switch.passwd");
            if (isPersistent())
            {
                if (user != null)
                {
                    // Password changes are audited with masked values.
                    if (this instanceof SettingPassword)
                        auditChange(user, "*****", "*****");
                    else
                        auditChange(user, oldvalue, value);

                }
                QueryHelper qh = null;
                try
                {
                    qh = new CSCMQueryHelper();
                    qh.prepareStatement("update settings set value=? where settingkey=?");
                    qh.setString(1, getDBString());
                    qh.setString(2, key);
                    qh.executeUpdate();
                    // The switch password key and password settings are never written to the info
                    // log.
                    if (!special && !(this instanceof SettingPassword))
                        log.info("Setting " + key + " changed to " + getDBString());
                } catch (SQLException e)
                {
                    log.error("sql exception updating setting: " + e.getMessage());
                } finally
                {
                    if (qh != null)
                        qh.close();
                }
            }
        }
        return true;
    }

    /* valid if absent or not longer than MAX_SETTING_LENGTH
    */
    public boolean isValid(String newval)
    {
        return newval == null || newval.length()
                             <= MAX_SETTING_LENGTH;
    }

    public boolean isValid(ServletRequest req)
    {
        return isValid(req.getParameter(getParamName()));
    }

    public boolean isValid()
    {
        return isValid(getValue());
    }

    public boolean isLocked()
    {
        return false;
    }

    private boolean isPersistent()
    {
        return key != null && key.indexOf('.') != -1;
    }

    public String getParamName()
    {
        return setDotToUnderbar(ROOT + getKey());
    }

    protected String getPart(int partnum)
    {
        return getPart(partnum, value);
    }

    /**
     *
     * @param partnum int
     * @param text String  to convert
     * @return String part of value corresponding to separator delimited parts. For example <code>getPart(2,"one|two|three")</code> would return "three"
     */
    protected String getPart(int partnum,String text)
    {
    	if (text == null)
    		return null;
        StringTokenizer st = new StringTokenizer(text, SEPARATOR);
        String part = null;
        // Tokenizer skips empty parts, so "a||b" has part 1 equal to "b".
        for (int i = 0; i <= partnum; i++)
        {
            if (!st.hasMoreTokens())
                return null;
            part = st.nextToken();
        }
        return part;
    }

    /**
     * Replaces one separator-delimited part and pads with separators when the index is past the
     * end. For example, part 2 of "a" becomes "a||x", although the tokenizer later reads that as
     * part 1.
     */
    protected boolean setPart(int partnum, String val, String user)
    {
        StringBuffer sb = new StringBuffer();
        int n = 0;
        if (value == null)
            value = "";
        StringTokenizer st = new StringTokenizer(value, SEPARATOR);
        while (st.hasMoreTokens())
        {
            if (sb.length() > 0)
                sb.append(SEPARATOR);
            String part = st.nextToken();
            sb.append(n == partnum ? (val == null ? "" : val) : part);
            n++;
        }
        for (; n < partnum; n++)
            sb.append(SEPARATOR);
        // A null value only appends an empty part when the index is exactly at the end.
        if (n == partnum)
            sb.append(val == null ? "" : (sb.length() > 0 ? SEPARATOR : "") + val);
        return setRawValue(sb.toString(), user);
    }

    /**
     * Returns a string in which all occurrences of <code>.</code> is replace with <code>_</code>
     *
     * @param in String string to convert
     * @return String the converted string.
     */
    private String setDotToUnderbar(String in)
    {
        if (in == null || in.length() == 0)
            return in;
        char[] inchars = new char[in.length()];
        in.getChars(0,
                    in.length(),
                    inchars,
                    0);
        for (int i = 0; i < inchars.length; i++)
            if (inchars[i] == '.')
                inchars[i] = '_';
        return String.valueOf(inchars);
    }

    /**
     * replace the leading "setting." part of a parameter name with a prefix
     *
     * @param prefix String to substitute for the first <code>ROOT.length()</code> characters of paramname
     * @param paramname String parameter name
     * @return String with the leading part replaced by <code>prefix</code>, or paramname if prefix is empty
     */
    protected String swapkey(String prefix, String paramname)
    {
        if (prefix == null || prefix.length() == 0)
            return paramname;
        StringBuffer sb = new StringBuffer(paramname);
        // Replaces the first ROOT.length() characters whatever they are, so the parameter name
        // must start with "setting." for the swap to be meaningful.
        sb.replace(0,
                   ROOT.length(),
                   prefix);
        return sb.toString();
    }

    protected void auditChange(String user, String oldval, String newval)
    {
        if (isIndividuallyAudited())
            Audit.logConfigChange(user,key + ": '" + HTMLUtils.escapeHtmlSpecials(oldval) + "' >> '" + HTMLUtils.escapeHtmlSpecials(newval) + "'");
    }

    public boolean isIndividuallyAudited()
    {
        return individuallyaudited;
    }

    public void setIndividuallyAudited(boolean individuallyaudited)
    {
        this.individuallyaudited = individuallyaudited;
    }
}
