package com.velvorix.cscm.admin;

import com.velvorix.util.html.HTMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This represents a range of soft phones.
 */
public class SoftPhoneStnRange extends PortRange {

    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(SoftPhoneStnRange.class);

    /**
     * Setting name for the semicolon separated CLAN override list of this range.
     */
    public static final String CLAN = "clan";

    /**
     * Constructs the range and registers its CLAN setting.
     */
    public SoftPhoneStnRange() {
        // the CLAN override list, empty by default
        settings.add(new SettingSemicolonList(getSettingKey(CLAN), "", 0, 200000));
    }

    /**
     * Returns whether or not this station range is able to be advanced.
     * @return true if it can represent itself as an advanced range
     */
    public boolean isAbleToBeAdvanced() {
        // Soft phone ranges can always be shown as advanced.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getDetail(final HttpServletRequest request) {
        final StringBuffer sb = new StringBuffer();

        sb.append(super.getDetail(request));

        // describe the CLAN override if there is one
        final SettingSemicolonList clan = getCLANOverride();
        // getNumEntries ignores empty tokens, so a value of ";" or " " adds no detail line.
        if (clan.getNumEntries() > 0) {
            // The raw list is HTML-escaped because it is user-entered text placed in page output.
            sb.append(SystemBean.getLocalized(request, "stnrange.clan.detail",
                      HTMLUtils.escapeHtmlSpecials(clan.getRawValue()), null));
            sb.append("<br>");
        }

        return sb.toString();
    }

    /**
     * Returns the setting that represents the override of the CLAN list.
     * @return the setting
     */
    public SettingSemicolonList getCLANOverride() {
        // The cast and the log call rely on the constructor having registered this setting under
        // its own key.
        final SettingSemicolonList clansetting = (SettingSemicolonList) settings.get(getSettingKey(CLAN));
        log.debug("CLAN list for " + getName() + " (id=" + getId() + ") is " + clansetting.getRawValue());
        return clansetting;
    }

    /**
     * Returns true if it's an advanced range and false otherwise. It is advanced if the CLAN
     * override has entries or the parent considers it advanced.
     * @return true if it's an advanced range, false otherwise.
     */
    public boolean isAdvanced() {
        // check if the CLAN override has anything set
        return getCLANOverride().getNumEntries() > 0 || super.isAdvanced();
    }
}
