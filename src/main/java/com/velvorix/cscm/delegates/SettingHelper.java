package com.velvorix.cscm.delegates;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SettingBoolean;
import com.velvorix.cscm.admin.SettingDiallable;
import com.velvorix.cscm.admin.SettingEnum;
import com.velvorix.cscm.admin.SettingInteger;
import com.velvorix.cscm.admin.SettingPassword;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.SettingString;
import com.velvorix.cscm.admin.SettingVDNRule;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.util.html.HTMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * Helper class for Setting
 *  
 */
public class SettingHelper
{
    private static Logger log = Logger.getLogger(SettingHelper.class);
    private static final String ENTER_SETTING = "../jsp/enter_setting.jsp";
    
	/** name of parameter containing name of Settings group entered on JSP client */
   public static final String RP_SETTINGS = "settings";
	/** name of parameter containing name of Setting entered on JSP client */
   public static final String NAME = "name";
   
   
    /**
     * Executes command either to display a setting for editing, or (editmode "set")
     * 	to store the value entered for it.
     * @param req HttpServletRequest from servlet doPost
     * @param username of logged on user.
     * @return String pointing to page to which control should be forwarded.
     */
    public static String setting(HttpServletRequest req, String username) {
        String next;
        String editmode = req.getParameter("editmode");
        String settingsname = req.getParameter(RP_SETTINGS);
        String settingName = req.getParameter(NAME);
        Settings settings = SystemBean.getInstance().getSettings(settingsname);
        Setting s = settings.get(settingName);

        if (editmode.equalsIgnoreCase("set") ){
            boolean refreshssc = false;
            boolean doneok;
            // Changing the conferenced port count is checked against licence capacity and switch
            // stations, and the SSC pool is rebuilt while the SSCPool lock is still held.
            if ( settingName.equalsIgnoreCase("conferenced.ports")) {
                log.debug("Trying to get SSCPool lock");
                // The SSCPool lock is always taken before the SoftPhoneBank global lock; keep that
                // order wherever both are needed.
                synchronized (SSCPool.getLocalLock()) {
                    log.debug("Got it");
                    SettingInteger si = (SettingInteger) s;
                    int oldports = si.getIntValue();
                    // The new value is stored before it is checked, so each failed check below has
                    // to put oldports back itself.
                    doneok = si.setValue(req, null, username);                    
                    if (doneok) {
                        int newports = si.getIntValue();
                        // Shrinking or keeping the count needs no capacity check, only a pool
                        // refresh.
                        if (newports <= oldports) {
                            refreshssc = true;
                        } else {
                            log.debug("Trying to get GlobalLock");
                            synchronized (SoftPhoneBank.getGlobalLock()) {
                                log.debug("Got it");
                                Recorder rec = SystemBean.getInstance().getRecorder();
                                PortPools pools = rec.getPortPools();
                                // Only the increase is checked: going from 4 to 6 ports needs 2
                                // spare channels of remaining capacity for the "conferenced" mode.
                                if ( (newports-oldports) > pools.getRemainingCapacity(SystemBean.getInstance().getLicense(), pools.get("conferenced")) ) {
                                    doneok = false;
                                    req.setAttribute("errmsg", "err.stnrange.chancountexceeded");
                                    si.setIntValue(oldports, username);
                                } else if ( (newports-oldports+rec.getSoftphones().size())> SystemBean.getInstance().getSysSwitch().getUseStns().size()) {
                                    req.setAttribute("errmsg", "err.stnrange.notenoughonswitch");
                                    si.setIntValue(oldports, username);
                                    doneok=false;
                                } else {
                                    refreshssc = true;
                                }
                            }
                        }
                    }
                    // The refresh runs only when the new value was kept, inside the SSCPool lock.
                    if (refreshssc) {
                        log.debug("Refresshing SSCPool");
                        SSCPool.getInstance().refreshPool();
                    }
                }
            } else {
                doneok = s.setValue(req, null, username);
            }
            // On failure a "setting.<key>.rule" message is set, which replaces any more specific
            // errmsg set above.
            if (doneok) {
                next = "../jsp/empty.jsp";
            } else {
                next = ENTER_SETTING;
                req.setAttribute("errmsg", "setting." + s.getKey() + ".rule");
            }
        } else {
            next = ENTER_SETTING;
        }
        
        // The setting is put on the request in either mode so the next page can show it.
        if (s != null) {
            req.setAttribute("setting", s);
            s.setAttributes(req);
        }

        return next;
    }
    
    /**
     * Generate the HTML to enter/edit the value (as a String) for a Setting
     * @param pageContext
     * @param setting
     * @return formatted String entry form
     */
    public static String getEditHTML(PageContext pageContext, Setting setting) {
        
        String html = getInputHTML(pageContext, setting);
        return html;
    }

    /**
     * Determine specific subclass of Setting in order to determine the
     * 	appropriate HTML form element to enter its value.
     * @param pageContext
     * @param setting
     * @return formatted String entry form
     */
    public static String getInputHTML(PageContext pageContext, Setting setting) {
        String html;
        // Order matters: subclasses must be tested before their parents (VDNRule before Enum,
        // Password and the others before String), or the more general form would be used.
        if (setting instanceof SettingVDNRule) {
            html = getVDNRuleInputHTML(pageContext, (SettingVDNRule) setting);
        } else if (setting instanceof SettingDiallable) {
            html = getDiallableInputHTML(pageContext, (SettingDiallable) setting);
        } else if (setting instanceof SettingSemicolonList) {
            html = getSemicolonListInputHTML(pageContext, (SettingSemicolonList) setting);
        } else if (setting instanceof SettingPassword) {
            html = getPasswordInputHTML(pageContext, (SettingPassword) setting);
        } else if (setting instanceof SettingString) {
            html = getStringInputHTML(pageContext, (SettingString) setting);
        } else if (setting instanceof SettingBoolean) {
            html = getBooleanInputHTML(pageContext, (SettingBoolean) setting);
        } else if (setting instanceof SettingEnum) {
            html = getEnumInputHTML(pageContext, (SettingEnum) setting);
        } else if (setting instanceof SettingInteger) {
            html = getIntegerInputHTML(pageContext, (SettingInteger) setting);
        } else {
            html = getSettingInputHTML(pageContext, setting);
        }
        return html;
    }

    /**
     * Generate input HTML for VDNRule
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getVDNRuleInputHTML(PageContext pageContext, SettingVDNRule setting) {
        StringBuffer html = new StringBuffer();
        // A VDN rule shows its enum choice followed by a text area for the VDN list, which has its
        // own parameter name.
        html.append(getEnumInputHTML(pageContext, (SettingEnum) setting));
        String initial = getParamOrAttribute(pageContext, setting.getVDNParamName());
        html.append("<textarea name=\"").append(setting.getVDNParamName()).append("\" rows=\"4\" cols=\"30\" align=\"left\" >");
        if (initial != null) { html.append(HTMLUtils.escapeHtmlSpecials(initial));}
        html.append("</textarea>");
        return html.toString();
    }

    /**
     * Generate input HTML for Diallable. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getDiallableInputHTML(PageContext pageContext, SettingDiallable setting) {
        String html = getBasicStringInputHTML(pageContext, setting, "text");
        return html;
    }

    /**
     * Generate input HTML for SemicolonList. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getSemicolonListInputHTML(PageContext pageContext, SettingSemicolonList setting) {
        String html = getBasicStringInputHTML(pageContext, setting, "text");
        return html;
    }

    /**
     * Generate input HTML for Password. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getPasswordInputHTML(PageContext pageContext, SettingPassword setting) {
        String html = getBasicStringInputHTML(pageContext, (SettingString) setting, "password");
        return html;
    }

    /**
     * Generate input HTML for String. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getStringInputHTML(PageContext pageContext, SettingString setting) {
        String html = getBasicStringInputHTML(pageContext, setting, "text");
        return html;
    }

    /**
     * Generate input HTML for String. Basic TEXTBOX of specified type.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getBasicStringInputHTML(PageContext pageContext, SettingString setting, String fieldtype) {
        String initial = getParamOrAttribute(pageContext, setting.getParamName());
        String html = "<input type=\"" + fieldtype + "\" "
          + "name=\"" + setting.getParamName() + "\" "
          + "size=\"" + (setting.getMaxlen()<40 ? setting.getMaxlen() : 40) + "\" "
          + "value=\"" + (initial==null ? "" : HTMLUtils.escapeHtmlSpecials(initial)) + "\" "
          + "maxlength=\"" + setting.getMaxlen() + "\"/>";
        return html;
    }

    /**
     * Generate input HTML for Boolean. Checkbox
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getBooleanInputHTML(PageContext pageContext, SettingBoolean setting) {
        String initial = getParamOrAttribute(pageContext, setting.getParamName());
        // Only "true" or "yes", in any case, tick the box; null or anything else leaves it clear.
        boolean initialvalue = ( (initial!=null) && 
          (initial.equalsIgnoreCase("true") || initial.equalsIgnoreCase("yes")) );
        String html = "<input type=\"checkbox\" "
          + "name=\"" + setting.getParamName() + "\" "
          + ( initialvalue ? "checked" : "") + " />";
        return html;
    }

    /**
     * Generate input HTML for Enum. If more than 3 choices, SELECT, otherwise
     * RADIO 
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getEnumInputHTML(PageContext pageContext, SettingEnum setting) {
        String initial = getParamOrAttribute(pageContext, setting.getParamName());
        StringBuffer html = new StringBuffer("");
        String[] possvals = setting.getPossvals();
        // Three or fewer choices show as radio buttons, more as a drop-down list.
        if (possvals.length <= 3) {
            html.append("<table>");
            for (String possval : possvals) {
                html.append("<tr><td valign=\"top\"><input type=\"radio\" name=\"").append(setting.getParamName()).append("\" ");
                // equalsIgnoreCase gives false when initial is null, so no choice is preselected.
                if (possval.equalsIgnoreCase(initial)) {
                    html.append("checked ");
                }
                html.append("value=\"").append(possval).append("\"></td>");
                html.append("<td valign=\"top\">");
                String localized = SystemBean.getLocalized(pageContext,
                        "setting.value." + possval);
                // A result that still starts with the key prefix means no resource was found, and
                // the raw value is shown instead.
                html.append(localized.startsWith("setting.value.") ? possval: localized);
                html.append("</td></tr>");
            }
            html.append("</table>");
        } else {
            html.append("<select name=\"").append(setting.getParamName()).append("\">");
            for (String possval : possvals) {
                html.append("<option value=\"");
                html.append(possval);
                html.append("\"");
                if (possval.equalsIgnoreCase(initial)) {
                    html.append(" selected");
                }
                html.append(">");
                String localized = SystemBean.getLocalized(pageContext,"setting.value." + possval);
                html.append(localized.startsWith("setting.value.") ? possval : localized);
                html.append("</option>");
            }
            html.append("</select>");
        }
        return html.toString();
    }

    /**
     * Generate input HTML for Integer. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getIntegerInputHTML(PageContext pageContext, SettingInteger setting) {
        // Width and maxlength follow the digit count of the maximum: a maximum of 9999 gives 4.
        int maxlen = Integer.toString(setting.getMax()).length();
        String initial = getParamOrAttribute(pageContext, setting.getParamName());
        String html = "<input type=\"text\" "
          + "name=\"" + setting.getParamName() + "\" "
          + "size=\"" + maxlen + "\" "
          + "value=\"" + (initial==null ? "" : HTMLUtils.escapeHtmlSpecials(initial)) + "\" "
          + "maxlength=\"" + maxlen + "\"/>";
        return html;
    }

    /**
     * Generate input HTML for generic Setting. Just a basic TEXTBOX.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getSettingInputHTML(PageContext pageContext, Setting setting) {
        int maxlen = 200000;
        int maxsize = 40;
        String initial = getParamOrAttribute(pageContext, setting.getParamName());
        String html = "<input type=\"text\" "
          + "name=\"" + setting.getParamName() + "\" "
          + "size=\"" + maxsize + "\" "
          + "value=\"" + (initial==null ? "" : HTMLUtils.escapeHtmlSpecials(initial)) + "\" "
          + "maxlength=\"" + maxlen + "\"/>";
        return html;
    }

    /**
     * Generate the HTML to display the value (as a String) for a Setting. Same code
     * as getInputHTML, with some functions redefined.
     * @param pageContext
     * @param setting
     * @return formatted String entry form
     */
    public static String getDisplayHTML(PageContext pageContext, Setting setting) {
        StringBuffer html = new StringBuffer();
        boolean valid = setting.isValid();
        // This opening error paragraph is never returned, because each branch below returns its
        // own string.
        if (!valid) { html.append("<P CLASS=\"errormessage\">"); }
        if (setting instanceof SettingVDNRule) {
            return getVDNRuleDisplayHTML(pageContext, (SettingVDNRule) setting);
        } else if (setting instanceof SettingDiallable) {
            return getDiallableDisplayHTML(pageContext, (SettingDiallable) setting);
        } else if (setting instanceof SettingSemicolonList) {
            return getSemicolonListDisplayHTML(pageContext, (SettingSemicolonList) setting);
        } else if (setting instanceof SettingPassword) {
            return getPasswordDisplayHTML(pageContext, (SettingPassword) setting);
        } else if (setting instanceof SettingString) {
            return getStringDisplayHTML(pageContext, (SettingString) setting);
        } else if (setting instanceof SettingBoolean) {
            return getBooleanDisplayHTML(pageContext, (SettingBoolean) setting);
        } else if (setting instanceof SettingEnum) {
            return getEnumDisplayHTML(pageContext, (SettingEnum) setting);
        } else if (setting instanceof SettingInteger) {
            return getIntegerDisplayHTML(pageContext, (SettingInteger) setting);
        } else {
            return getSettingDisplayHTML(pageContext, setting);
        }
    }

    /**
     * Generate display HTML for VDNRule
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getVDNRuleDisplayHTML(PageContext pageContext, SettingVDNRule setting) {
        StringBuffer sb = new StringBuffer();
        String option = setting.getValue();
        String vdns = setting.getVDNList();
            if (option.equals("only")) {
            sb.append(SystemBean.getLocalized(pageContext, "stnrange.onlyvdns.detail", vdns, null));
        } else if (option.equals("not")) {
            sb.append(SystemBean.getLocalized(pageContext, "stnrange.notvdns.detail", vdns, null));
        } else {
            sb.append(SystemBean.getLocalized(pageContext, "setting.value.all"));
        }
        return sb.toString();
    }

    /**
     * Generate display HTML for Diallable. Just the underlying String value.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getDiallableDisplayHTML(PageContext pageContext, SettingDiallable setting) {
        String html = getSettingDisplayHTML(pageContext, setting);
        return html;
    }

    /**
     * Generate display HTML for SemicolonList. Just the underlying String value,
     * with spaces after each semicolon to facilitate wraparound.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getSemicolonListDisplayHTML(PageContext pageContext, SettingSemicolonList setting) {
        // The value is escaped before the spaces are added, so the spacing works on the escaped
        // text.
        StringBuffer val = new StringBuffer(HTMLUtils.escapeHtmlSpecials(setting.getValue()));

        int startpos = 0;
        int semipos;
        // An empty list is shown as the localized "not defined" label.
        if (val.length() == 0 ) { return SystemBean.getLocalized(pageContext, "general.label.notdefined"); }
        // change every semicolon, regardless as to whether followed by a space
        do {
            semipos = val.indexOf(";",startpos);
            if ( semipos != -1 ) {
                // Every semicolon gets a space after it, and the search resumes just past it, so a
                // new space is never matched again.
                val.replace(semipos, semipos+1,"; ");
                startpos = semipos + 1;
            }
        } while ( semipos != -1 );
        // remove any duplicate space
        startpos = 0;
        do {
            semipos = val.indexOf(";  ",startpos);
            if ( semipos != -1 ) {
                // Three characters ";  " become two, removing one extra space each pass; startpos
                // stays on the same semicolon so longer runs shrink down to one space.
                val.replace(semipos, semipos+3,"; ");
                startpos = semipos + 1;
            }
        } while ( semipos != -1 );
        return val.toString();
    }

    /**
     * Generate display HTML for Password. Shows a fixed mask if a value is set.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getPasswordDisplayHTML(PageContext pageContext, SettingPassword setting) {
        String val = setting.getValue();
        if (val == null || val.length() == 0 ) {
            return SystemBean.getLocalized(pageContext, "general.label.notdefined");
        } else {
            // Only a fixed mask is shown, never the stored value.
            return "*****";
        }
    }

    /**
     * Generate display HTML for String. Same as for Diallable.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getStringDisplayHTML(PageContext pageContext, SettingString setting) {
        String html = getSettingDisplayHTML(pageContext, setting);
        return html;
    }

    /**
     * Generate display HTML for Boolean.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getBooleanDisplayHTML(PageContext pageContext, SettingBoolean setting) {
        String html = SystemBean.getLocalized(pageContext,"setting.value." + setting.getRawValue());
        return html;
    }

    /**
     * Generate display HTML for Enum.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getEnumDisplayHTML(PageContext pageContext, SettingEnum setting) {
        String resource = SystemBean.getLocalized(pageContext,"setting.value." + setting.getValue());
        String html;
        // No localized resource was found, so the raw value is shown, or nothing if it is null.
        if (resource.startsWith("setting.value.")) {
            String value = setting.getValue();
            html = (value==null) ? "" : value;
        } else {
            html = resource;
        }
        return html;
    }

    /**
     * Generate display HTML for Integer. Same as for a generic Setting.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getIntegerDisplayHTML(PageContext pageContext, SettingInteger setting) {
        String html = getSettingDisplayHTML(pageContext, setting);
        return html;
    }

    /**
     * Generate display HTML for generic Setting. The escaped value, localized if a
     * resource exists for it.
     * @param pageContext
     * @param setting
     * @return formatted String
     */
    private static String getSettingDisplayHTML(PageContext pageContext, Setting setting) {
        String val = setting.getValue();
        // A missing or empty value is shown through the "not defined" resource key.
        if (val == null || val.length() == 0 ) { val = "general.label.notdefined";}
        // The escaped value is itself used as the resource key, so a value that matches a key is
        // shown translated.
        String html = SystemBean.getLocalized(pageContext,HTMLUtils.escapeHtmlSpecials(val));
        return html;
    }

    /**
     * Attempts to obtain the value for a String parameter name. Firstly, it looks
     * first for the parameter having this name; then if null, for a request attribute
     * of this name. If this too is null, returns null.
     * @param pageContext JSP page context
     * @param name
     * @return initial
     */
    public static String getParamOrAttribute(PageContext pageContext, String name) {
        // A request parameter, meaning a value just submitted, takes priority over a request
        // attribute of the same name.
        String initial = pageContext.getRequest().getParameter(name);
        if (initial == null) {
            initial = (String) pageContext.getAttribute(name, PageContext.REQUEST_SCOPE);
        }
        return initial;
    }

}
