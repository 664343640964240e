package com.velvorix.cscm.admin;

import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This represents a station bulk range in CSCM, with its own no-VDN and VDN recording rules.
 */
public class StnBulkStnRange extends RecStnRange {

    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(StnBulkStnRange.class);

    /**
     * Setting name for sampling.
     */
    public static final String SAMPLE = "sample";

    /**
     * setting to indicate whether to record calls that have no VDNs.
     */
    public static final String NO_VDN_RULE = "novdnrule";

    /**
     * Base path for the schedule.
     */
    public static final String SCHEDULE_BASE = "schedule";

    /**
     * allowed value.
     */
    public static final String TRUE = "true";

    /**
     * allowed value.
     */
    public static final String FALSE = "false";

    /**
     * Constructs the range and registers its settings.
     */
    public StnBulkStnRange() {
        // define the path that represents the no-VDN rule
        settings.add(new SettingEnum(getSettingKey(NO_VDN_RULE), "nooverride",
                           new String[] { "nooverride", TRUE, FALSE }));

        // the VDN Rule is built from one field that shows two parts.
        // a true means that nooverride rules are allowed
        settings.add(new SettingVDNRule(getSettingKey("vdnrule"), true));
    }

    /**
     * Returns true if this station range permits recording of calls with no VDNs attached.
     * @param pooldefault value to use if the range defers to its owner when set
     * to nooverride.
     * @return true if calls with no VDNs can be recorded
     */
    public boolean isNoVDNCallToBeRecorded(final boolean pooldefault) {

        final String local = getNoVDNSetting();

        // Any value other than true or false, including nooverride, defers to pooldefault. A null
        // value throws here.
        if (local.equals(TRUE)) {
            return true;
        } else if (local.equals(FALSE)) {
            return false;
        }

        // they want to follow the owner setting
        return pooldefault;
    }

    /**
     * Returns the string value for the no-VDN rule.
     * @return the string
     */
    private String getNoVDNSetting() {
        // see what they've got set
        SettingEnum s = (SettingEnum) settings
                .get(getSettingKey(NO_VDN_RULE));

        return s.getRawValue();
    }

    /**
     * Returns the local VDN Rule of this range.
     * @return the rule
     */
    public SettingVDNRule getVDNRule() {

        // see what they've got set
        SettingVDNRule s = (SettingVDNRule) settings.get(getSettingKey("vdnrule"));

        return s;
    }

    /**
     * Returns true if it's an advanced range and false otherwise. An advanced range
     * is one that has an owner, overrides the no-VDN or VDN rule, or is advanced in the parent.
     * @return true if it's an advanced range, false otherwise.
     */
    public boolean isAdvanced() {
        // check if the extra fields have contents, OR if the non special options 
        // have contents
        return
            (getOwner() != null && getOwner().length() > 0)
            || !getNoVDNSetting().equals("nooverride")
            || !getVDNRule().getPart(0).equals("nooverride")
            || super.isAdvanced();
    }

    /**
     * Returns true if this is a range that we should record, false if not.
     * @param incoming true if the call is incoming
     * @param vdns the vdns involved in the call
     * @param parties the parties on the call
     * @param pm port mode this station is configured to use.
     * @return true, if the range should be recorded
     */
    public boolean isCallWanted(final boolean incoming, final String[] vdns,
                                final RecordingParty[] parties, final PortMode pm) {
        // parties and pm must not be null. vdns may be null.
        log.debug("isCallWanted: incoming=" + incoming + " vdns="
                  + (vdns != null ? vdns.length : 0) + " parties=" + parties.length
                  + " pm=" + pm.getKey());

        // overall system check
        // check for barred calls
        final Pattern pattern = SystemBean.getInstance().getBarredPattern();
        if (pattern != null) {
            // check all parties against the barred number pattern.
            for (final RecordingParty party : parties) {
                final String digits = party.getNumber();
                final Matcher m = pattern.matcher(digits);
                // matches() requires the whole number to fit the pattern, not just part of it.
                if (m.matches()) {
                    log.info("Recording of call blocked due to barred number: "
                             + digits);
                    // The barred check runs before every rule, so a barred party blocks recording
                    // even when the rules would record.
                    return false;
                }
            }
        }

        if (vdns == null || vdns.length == 0) {
            // The leading dot makes the name resolve from the port mode's own key. The setting
            // must exist there or isSet throws.
            final SettingBoolean s = (SettingBoolean) pm.getSettings()
                    .get(".recordnovdn");
            // Passing this check does not decide recording. A call with no VDNs still goes through
            // the VDN rule below.
            if (!isNoVDNCallToBeRecorded(s.isSet())) {
                return false;
            }
        }


        // get the settings that decide which VDN to work with
        final SettingVDNRule s = (SettingVDNRule) pm.getSettings().get("vdnrule");
        // Short names are resolved under the port mode's key. A missing vdnchoice falls back to
        // the third choice below.
        final SettingEnum swhich = (SettingEnum) pm.getSettings().get("vdnchoice");

        // use the relevant setting, defaulting to the third VDN choice if none is set
        return getVDNRule().isToBeRecorded(vdns, parties, s,
                                           swhich == null ? PortPools.VDNCHOICES[2] : swhich.getValue());
    }
    
    /**
     * {@inheritDoc}
     */
    public String getDetail(final HttpServletRequest request) {
        final StringBuffer sb = new StringBuffer();

        sb.append(super.getDetail(request));

        // describe the no-VDN override if there is one
        String novdn = getNoVDNSetting();
        if (novdn == null) {
            log.error("NoVDNRule missing!");
        } else if (novdn.equals(TRUE)) {
            sb.append(SystemBean.getLocalized(request, "stnrange.novdnyes.detail"));
            sb.append("<br>");
        } else if (novdn.equals(FALSE)) {
            sb.append(SystemBean.getLocalized(request, "stnrange.novdnno.detail"));
            sb.append("<br>");
        }

        // describe the VDN rule if there is one - can't just say that it's
        // there because there are special allowed things that must be properly described
        SettingVDNRule vdnrule = getVDNRule();
        if (vdnrule == null) {
            log.error("Can't get VDN rule!");
        } else {
    
            // get the various parts of the rule
            String option = vdnrule.getPart(0);
            // The list is printed as stored, not in the pool's re-rendered form.
            String vdns = vdnrule.getPart(1);

            if (option == null) {
                log.error("Invalid vdnrule - null");
            } else if (option.equals(SettingVDNRule.ONLY)) {
                sb.append(SystemBean.getLocalized(request, "stnrange.onlyvdns.detail", vdns, null));
                sb.append("<br>");
            } else if (option.equals(SettingVDNRule.NOT)) {
                sb.append(SystemBean.getLocalized(request, "stnrange.notvdns.detail", vdns, null));
                sb.append("<br>");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the label for the base extension range we're trying to redirect from.
     * @return the label
     */
    public String getBaseLabel() {
        return "stnrange.label.targetbase";
    }
    

    /**
     * Returns the label for the top extension range we're trying to redirect from.
     * @return the label
     */
    public String getTopLabel() {
        return "stnrange.label.targettop";
    }


    /**
     * Test of whether a call is wanted with a sample port mode.
     * @param args command line args
     */
    public static void main(String[] args) {

        final StnBulkStnRange test1 = new StnBulkStnRange();
        
        // set up some settings
        final PortMode rm = new PortMode(null, "stnbulk", "fullchans", true, null, "StnModeServObsSPOwner");
        rm.getSettings().add(new SettingBoolean("stnbulk.beepmode", false));
        rm.getSettings().add(new SettingEnum("stnbulk.codec", "g729A",
                             new String[] { "g711U", "g729A" }));
        rm.getSettings().add(new SettingDiallable("stnbulk.usercommand", "", 0, 10));
        rm.getSettings().add(new SettingBoolean("stnbulk.recordnovdn", true));
        rm.getSettings().add(new SettingVDNRule("stnbulk.vdnrule", false));

        final String[] vdns = new String[] { "123" };
        final RecordingParty[] pties = new RecordingParty[] { new RecordingParty("444", null) }; 
        // The result is discarded, so this only exercises the code path.
        test1.isCallWanted(false, vdns, pties, rm);
    }
}
