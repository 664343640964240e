package com.velvorix.cscm.admin;

import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.recording.PortPools;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Represents a local VDN recording rule
 */
public class SettingVDNRule extends SettingEnum {

    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(SettingVDNRule.class);

    /**
     * all option.
     */
    public static final String ALL = "all";

    /**
     * only option.
     */
    public static final String ONLY = "only";

    /**
     * not option.
     */
    public static final String NOT = "not";

    /**
     * Which field in this multivalued field is the list of VDNs.
     */
    public static final int VDN_PART = 1;

    /**
     * A simple list of VDNs used to perform filtering. It is rebuilt when the
     * contents of the list changes.
     */
    private StnPool pool;

    /**
     * Constructs an empty setting. This must be provided because it's used when the class
     * is instantiated via reflection, so none of the other methods even get a chance to execute
     * unless a constructor with no parameters exists.
     */
    public SettingVDNRule() {
        super();
    }

    /**
     * Stores the setting key along with the possible values that can be taken.
     * @param key the setting key
     * @param overriding true if this setting may defer to its owner, which makes nooverride
     * the default option instead of all.
     */
    public SettingVDNRule(final String key, final boolean overriding) {
        // The value is stored as parts split by "|": part 0 is the option and part 1 (VDN_PART) is
        // the VDN list. The default has an empty list.
        super(key, (overriding ? "nooverride" : "all") + "|",
                new String[]{(overriding ? "nooverride" : "all"), "only", "not"});
        // Builds the pool from the default value, whose list part is empty, so the pool starts
        // with no VDNs.
        refreshPool();
    }

    /**
     * Always returns true; the real validation is done by the other isValid methods, which
     * also look at the VDN list.
     * @param newval the new string
     * @return true
     */
    public boolean isValid(final String newval) {
        // The single-argument check always passes, so a parent-class check on the raw combined
        // string never rejects it. The option and list are checked together by the other
        // overloads.
        return true;
    }

    /**
     * Returns true if the contents of this field are valid. This is an override of the super class's
     * isValid method which does not take a parameter, because the parent class method will only
     * validate the first field - the VDN, whereas we also need to look at the VDN list.
     * @return true if the field is valid, false otherwise.
     */
    public boolean isValid() {
        // lets validate the vdn list. This is slightly more complex. It's a list of ranges
        return isValid(super.getValue(), getVDNList());
    }

    /**
     * Returns true if the contents of the field are valid. This is an override of the super class's
     * isValid method which takes a ServletRequest because the information is spread across multiple
     * parameters.
     * @param req the servlet request to look in
     * @return true if the field is valid, false otherwise
     */
    public boolean isValid(final ServletRequest req) {
        return isValid(req.getParameter(getParamName()), req.getParameter(getVDNParamName()));
    }

    /**
     * Returns true if the option and vdns parameters are a valid combination. The vdns list are
     * only valid if the option is only or not.
     * @param option the option selected - only/not/all.
     * @param vdns list of vdns. Need only to be filled in if option = only/not else it's ignored.
     * @return true if they are consistent, false otherwise.
     */
    private boolean isValid(final String option, final String vdns) {
        // Only an exact, lower-case "only" or "not" requires the list to parse.
        if (option.equals(ONLY) || option.equals(NOT)) {
            if (!isListValid(vdns)) {
                return false;
            }
        }

        return super.isValid(option);
    }

    /**
     * Returns true if the supplied list is a valid list and false otherwise.
     * @param list the list to validate
     * @return true if it is valid, false otherwise
     */
    private boolean isListValid(final String list) {
        // An only or not rule needs at least one VDN, so a null or empty list is invalid.
        if (list == null || list.length() == 0) {
            return false;
        }

        // create a pool and try and populate it with what was given to us
        final StnPool tmp = new StnPool(null, "StnRange");
        try {
            tmp.populate(list);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the value. This differs from the parent's implementation because the user might have
     * chosen a mix of VDNs - some single ones and some ranges so it has to be parsed, checked
     * for overlaps, etc for each POST request. This also means that the option (all/only/not)
     * can't be set unless the VDNs can also be set at the same time - which means you can't
     * have a setter/getter pair using a short key name as you might otherwise expect.
     * You can only set this field using the fully qualified key.
     * @param req the servlet request to use as a source of values
     * @param prefix the field prefix, where appropriate for accessing the correct servlet request
     * values
     * @param user the user changing it
     * @return true if the value has been changed, false otherwise
     */
    public boolean setValue(final HttpServletRequest req, final String prefix, final String user) {
        // is the top level field set to only or not? Then we have to parse the second box
        final String option = req.getParameter(swapkey(prefix, getParamName()));
        // The request must carry the option parameter, because a null option throws here.
        if (option.equalsIgnoreCase(ONLY) || option.equalsIgnoreCase(NOT)) {
            final String vdns = req.getParameter(swapkey(prefix, getVDNParamName()));
            if (isListValid(vdns)) {
                // The option and the list are written only if the list parses first. true is
                // returned whatever the option write reports.
                super.setValue(req, prefix, user); // parse the first part (calls setValue)
                setVDNList(vdns, user); // parse and store the vdn list
                return true;
            }
        } else {
            // just make sure the second field doesn't have anything in it - we don't want
            // it confusing the isValid method
            if (super.setValue(req, prefix, user)) {
                // Clears the list for all or nooverride, so a stale list is not kept alongside an
                // option that ignores it.
                setVDNList("", user);
                return true;
            }
        }

        // the two options didn't match or the VDN list they supplied is invalid
        return false;
    }

    /**
     * Sets the value from the supplied setting. Only another SettingVDNRule is accepted.
     * @param s the setting to replace this one with
     * @param user the ID of the user making the change
     * @return true if the setting was changed, false (and nothing is done) otherwise
     */
    public boolean setValue(final Setting s, final String user) {
        if (!(s instanceof SettingVDNRule)) {
            return false;
        }

        // copy the first field and db call
        final boolean done = super.setValue(s, user);

        // copy the second field and do another db call
        setVDNList(((SettingVDNRule) s).getVDNList(), user);

        return done;
    }

    /**
     * Sets the attributes into the servlet request. Overridden because there are two fields
     * that constitute the filtered VDNs field. We set the second part from the vdns field
     * @param req the servlet request to write to.
     */
    public void setAttributes(final HttpServletRequest req) {
        super.setAttributes(req);
        // The attribute holds the list as re-rendered by the pool, not the raw stored text.
        req.setAttribute(getVDNParamName(), getVDNList());
    }

    /**
     * Sets the value from the supplied raw string and updates the VDN pool as well.
     * Normally a programmer should use the setValue(HttpServletRequest, prefix, user) method though.
     * @param value the new value for this setting
     * @param user the user changing it
     * @return true if the value has been changed, false otherwise
     */
    public boolean setRawValue(final String value, final String user) {
        final boolean done = super.setRawValue(value, user);
        // The VDN list lives inside the raw value, so the pool must be rebuilt after every raw
        // change.
        refreshPool();
        return done;
    }

    /**
     * Refreshes the list of VDNs that we have. It is built from the string given to us.
     */
    private void refreshPool() {
        pool = new StnPool(null, "StnRange");

        final String vdns = getPart(VDN_PART);
        if (vdns != null && vdns.length() > 0) {
            try {
                // On a parse failure the error is logged and the pool stays empty, so a stored
                // list that cannot be parsed acts as no VDNs.
                pool.populate(getPart(VDN_PART));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Returns the list of VDNs that have been configured.
     * @return the list of VDNs in the user supplied format.
     */
    public String getVDNList() {
        if (pool != null) {
            return pool.ListStns();
        }

        return null;
    }

    /**
     * Sets the list of VDNs.
     * @param vdns the list
     * @param user the user making the change
     */
    private void setVDNList(final String vdns, final String user) {
        setPart(VDN_PART, vdns, user);
        refreshPool();
    }

    /**
     * Returns the HTTP parameter name for the VDN list part of this multivalued and tricky
     * HTTP field. Constructed from the start of the paramname
     * @return the field name + "vdns" - must match what's used in the JSP.
     */
    public String getVDNParamName() {
        // This suffix must match the form field name used for the list.
        return getParamName() + "vdns";
    }

    /**
     * Returns true if the call should be recorded and false otherwise.
     * @param vdns series of VDNs in use for the call (including the target VDN as the last one)
     * @param parties list of parties involved on the call, including the customer
     * @param fallback setting for master if this one is set to nooverride
     * @param whichvdn which VDN to check if both are available
     * @return true if the call should be recorded, false otherwise
     */
    public boolean isToBeRecorded(final String[] vdns, final RecordingParty[] parties,
                                  final SettingVDNRule fallback, final String whichvdn) {
        String[] vdnstocheck;

        // decide which of the supplied vdn[s] to use according to the rule
        if (whichvdn.equalsIgnoreCase(PortPools.VDNCHOICES[0])) { // first
            // use the first one or belt + braces if none was supplied
            vdnstocheck = new String[1];
            // A null or empty VDN array becomes one null entry, so the loop below still runs once
            // and the parties are still checked.
            vdnstocheck[0] = vdns == null || vdns.length == 0 ? null : vdns[0];
        } else if (whichvdn.equalsIgnoreCase(PortPools.VDNCHOICES[1])) { // last
            // take the last one or belt + braces if none was supplied
            vdnstocheck = new String[1];
            vdnstocheck[0] = vdns == null || vdns.length == 0 ? null : vdns[vdns.length - 1];
        } else { // any
            if (vdns == null || vdns.length == 0) {
                vdnstocheck = new String[1];
                vdnstocheck[0] = null;
            } else {
                // if a VDN has been allocated, then it must match the rule
                vdnstocheck = vdns;
            }
        }
        
        final String ruletype = getPart(0);
        // nooverride delegates to the fallback with a null fallback, so delegation goes only one
        // level. The fallback receives the original vdns, not the selected subset.
        if (ruletype.equals("nooverride")) {
            if (fallback == null) {
                // shouldn't happen
                log.error("Nothing to fall back to!");
                // With no fallback the call is recorded.
                return true;
            }
            // follow the owner's rule
            return fallback.isToBeRecorded(vdns, parties, null, whichvdn);
        } else {
            // see if the vdn and parties overlap with the recordable ranges.
            // allow parties to be supplied, as this is what will actually end up doing the
            // recording
            for (String vdn : vdnstocheck) {
                StnRange tmp = null;
                // don't even try and construct a range for a null VDN. it will just fail validation
                // and cause an error message to be printed!
                if (vdn != null) {
                    tmp = new StnRange();
                    try {
                        // An unparsable VDN records the call rather than dropping it.
                        tmp.init(null, vdn, null);
                    } catch (Exception e) {
                        log.error("Invalid VDN/Party " + vdn + ": " + e.getMessage());
                        // just record the call anyway rather than lose it
                        return true;
                    }
                }
    
                // For only, the first overlap records the call. For not, the first overlap rejects
                // it. Any other option records on the first pass.
                if (ruletype.equals(ONLY)) {
                    if (overlaps(tmp, parties)) {
                        return true;
                    }
                } else if (ruletype.equals(NOT)) {
                    if (overlaps(tmp, parties)) {
                        return false;
                    }
                } else {
                    // any other rule (e.g. all), so record the call
                    return true;
                }
            }

            // No entry overlapped, so only rejects the call and not records it.
            if (ruletype.equals(ONLY)) {
                return false;
            } else if (ruletype.equals(NOT)) {
                return true;
            }
        }

        // shouldn't happen, so record call to be safe
        return true;
    }

    /**
     * Returns true if one of the set of ranges overlaps with the VDN/party numbers.
     * @param tmp VDN range to check
     * @param parties parties to check as well
     * @return true if overlap
     */
    private boolean overlaps(final StnRange tmp, final RecordingParty[] parties) {

        log.debug("overlaps " + (tmp == null ? "NULL" : tmp.getName()));

        // see if the targetted vdn exists in the list
        if (tmp != null && pool.overlaps(tmp)) {
            return true;
        }

        // nope, so try looking at the parties as well
        for (RecordingParty party : parties) {
            final StnRange tmp2 = new StnRange();
            try {
                log.debug("overlap party " + party.getNumber());
                // A party number that cannot form a range is skipped, not treated as a match.
                tmp2.init(null, party.getNumber(), null);
                if (pool.overlaps(tmp2)) {
                    log.debug("they overlap - returning true");
                    return true;
                }
            } catch (Exception e) {
                // shouldn't happen, but just catch it anyway
                log.debug("Invalid range! " + party.getNumber());
            }
        }

        log.debug("overlaps=false");
        return false;
    }

    /**
     * Sets the settings key. This is the database key that's used to access the setting
     * @param key the settings key to use.
     */
    public void setKey(final String key) {
        super.setKey(key);
        // Rebuilds the pool from the value the setting holds after the key change.
        refreshPool();
    }

    /**
     * Made for testing.
     * @param args command line args.
     */
    public static void main(String[] args) {
        final SettingVDNRule rule1 = new SettingVDNRule("local", true);
        rule1.setVDNList("123,456,789", "testuser");
        rule1.setPart(0, "only", "testuser");

        final SettingVDNRule fallbackrule = new SettingVDNRule("master", false);
        fallbackrule.setPart(0, "any", "testuser");

        String[] vdns = new String[] {"456", "444", "222", "333", "777"};

        final RecordingParty[] parties = new RecordingParty[] {
            new RecordingParty("9001", "Skill A"),
            new RecordingParty("5001", "Agent A"),
            new RecordingParty("01632960999", "Customer")
        };

        // With the list 123,456,789 and option only: first VDN 456 matches, so true. Last VDN 777
        // and every party miss, so false. With any, 456 matches, so true. For the not runs below,
        // each result is inverted.
        System.out.println("Test 1 (should be true) = "
                + rule1.isToBeRecorded(vdns, parties, null, "first"));
        System.out.println("Test 2 (should be false) = "
                + rule1.isToBeRecorded(vdns, parties, null, "last"));
        System.out.println("Test 3 (should be true) = "
                + rule1.isToBeRecorded(vdns, parties, null, "any"));

        rule1.setPart(0, "not", "testuser");

        System.out.println("Test 1 (should be false) = "
                + rule1.isToBeRecorded(vdns, parties, null, "first"));
        System.out.println("Test 2 (should be true) = "
                + rule1.isToBeRecorded(vdns, parties, null, "last"));
        System.out.println("Test 3 (should be false) = "
                + rule1.isToBeRecorded(vdns, parties, null, "any"));
    }
}
