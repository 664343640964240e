package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.delegates.SettingHelper;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.resources.ServerResources;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * tag that generates the HTML for grouped settings. The grouping is to take the name of a settings 
 * object by getKey and then to display all the settings it owns, in the order they are iterated.
 * For port modes the advanced station range settings are also shown, skipping ones already displayed.
 * NOTE: this is really a debugging tag - it returns all settings
 */
public class TestSettingsTag extends TagSupport {
  /**
   * keeps track of setting keys already displayed, so duplicates are not displayed again
   */
  private HashSet<String> resources = new HashSet<String>();

  /**
   * outputs sample license errors and the settings of the system
   * @return EVAL_PAGE
   */
  public int doEndTag() throws JspException {
    // Collect all settings objects and get them to generate HTML
    try {
      // Sample license errors; only the timed one passes a parameter.
      doErr("csipo.license.notused", null, null);
      doErr("csipo.license.timed", "[UNTRANSLATED]", null);
      doErr("csipo.license.expired", null, null);
      doSettings(SystemBean.getInstance().getSettings("calls"));
      doSettings(SystemBean.getInstance().getSettings("mtce"));
      doSettings(SystemBean.getInstance().getSysSwitch().getSettings());
      doSettings(com.velvorix.cscm.admin.Mailer.getInstance().getSettings());
      doSettings(com.velvorix.cscm.admin.SystemBean.getInstance().getUsers().getSettings());
      PortPools pools = SystemBean.getInstance().getRecorder().getPortPools();
      
      // The set is shared across all pools below, so each advanced station range setting appears
      // only under the first pool that has it; clearing it lets a reused tag start empty.
      resources.clear();
      // A missing pool gives null here, and doRecMode then throws; the exception is wrapped below,
      // with earlier output already printed.
      doRecMode(pools.get("ondemand"));
      doRecMode(pools.get("meeting"));
      doRecMode(pools.get("stnbulk"));
      doRecMode(pools.get("stnexec"));
      doRecMode(pools.get("quality"));
      doRecMode(pools.get("unify"));
      doRecMode(pools.get("conferenced"));
      doRecMode(pools.get("replay"));
      doRecMode(pools.get("monitor"));
    } catch(Exception e) {
      throw new JspException("err.settingtag.exception", e);
    }
    return EVAL_PAGE;
  }
  
  /**
   * performs the doSettings function for portmode settings
   * @param pm the PortMode to iterate the tokens over 
   */
  private void doRecMode(PortMode pm) throws IOException {
    // A pool's own settings are all shown; only the station range settings are checked against
    // keys already shown.
    doSettings(pm.getSettings());
    StnRange tmp = pm.getNewStnRange();
    doSettings(tmp.getSettings(), "Advanced settings for " + pm.getKey() + " ports (less duplicates already shown)", resources);
  }
  
  /**
   * performs the doSettings function for all other settings
   * @param settingsobj the settings to iterate the tokens over 
   */
  private void doSettings(Settings settingsobj) throws IOException {
    // A null set means no setting is skipped, and the settings' key becomes the heading.
    doSettings(settingsobj, settingsobj.getKey(), null);
  }
  
  /**
   * generates the HTML for each individual setting
   * @param settingsobj the settings to iterate the tokens over
   * @param name is used as the settings heading 
   * @param res the keys already shown, or null to show all settings
   */
  private void doSettings(Settings settingsobj, String name, HashSet<String> res) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("<tr class=\"grouping-bkg\">");
    sb.append("<td align=\"left\" valign=\"center\" class=\"evenrow\">");
      sb.append("<br><br><b>[SETTINGS: ").append(name).append("]</b><br>");
    sb.append("</td>");
    sb.append("</tr>\r\n");
    
    // The heading is printed even when every setting below it is skipped.
    pageContext.getOut().print(sb.toString());

    for(Setting setting : settingsobj) {
      if(res == null)
        doSetting(setting);
      else if(!res.contains(setting.getKey())) {
        doSetting(setting);
        res.add(setting.getKey());
      }
    }
  }

  /**
   * generates the HTML for a single setting
   * @param setting the setting to be diplayed
   */
  private void doSetting(Setting setting) throws IOException {
    StringBuffer sb = new StringBuffer();
    // A rule text containing "???" is treated as no rule, and its error row is left out.
    String rule = getLocalized("setting." + setting.getKey() + ".rule");
    sb.append("<tr><table width=\"400px\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" >\r\n");
    sb.append("<tr class=\"grouping-bkg\">\r\n");
    sb.append("<td colspan=\"2\" align=\"left\" valign=\"center\" class=\"evenrow\">\r\n");
    sb.append("<br>[Setting: ").append(setting.getKey()).append("]<br>\r\n");
    sb.append("</td>\r\n");
    sb.append("</tr>\r\n");

    if(rule.indexOf("???") == -1) {
      sb.append("<tr><td colspan=\"2\" align=\"left\" ><table><tr><td valign=\"top\"><img border=\"0\" src=\"../images/error.gif\"></td><td class=\"errormessage\" valign=\"top\">\r\n");
      sb.append(rule);
      sb.append("\r\n</td></tr></table></td></tr>\r\n");
    }

    sb.append("<tr class=\"grouping-bkg\">\r\n");

    sb.append("<td align=\"left\" valign=\"center\" class=\"evenrow\">\r\n");
    sb.append(getLocalized("setting." + setting.getKey()));
    sb.append("\r\n</td>\r\n");
    sb.append("<td align=\"left\" valign=\"center\" class=\"evenrow\">\r\n");
    sb.append(SettingHelper.getEditHTML(pageContext, setting));
    sb.append("\r\n</td>\r\n");
    sb.append("</tr>\r\n");

    sb.append("<tr>\r\n");
    sb.append("<td colspan=\"2\" class=\"");
    sb.append(getLocalized("general.label.hintclass"));
    sb.append("\">\r\n");
    sb.append(getLocalized("setting." + setting.getKey() + ".hint"));
    sb.append("\r\n</td>\r\n");
    sb.append("</tr>\r\n");
    sb.append("<tr>\r\n");
    sb.append("<td colspan=\"2\" height=\"4px\"></td>\r\n"); //add space padding
    sb.append("</tr>\r\n");
    sb.append("</tr></table>\r\n");

    pageContext.getOut().print(sb.toString());
  }

  /**
   * generates the HTML for a localized error message
   * @param res the resource key of the message
   * @param p1 first message parameter
   * @param p2 second message parameter
   */
  private void doErr(String res, String p1, String p2) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append("<tr><table width=\"400px\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" >\r\n");
    sb.append("<tr><td colspan=\"2\" align=\"left\" ><table><tr><td valign=\"top\"><img border=\"0\" src=\"../images/error.gif\"></td><td class=\"errormessage\" valign=\"top\">\r\n");
    // p1 and p2 are passed as the message's parameters; null means the message takes none.
    sb.append(SystemBean.getLocalized(pageContext, res, p1, p2));
    sb.append("\r\n</td></tr></table></td></tr>\r\n");
    pageContext.getOut().print(sb.toString());
  }

  /**
   * get a resource for the current locale
   * @param token the key in the resource file
   * @return the resource for the key
   */
  protected String getLocalized(String token) {
    return ServerResources.getMessage(token,pageContext);
  }
}
