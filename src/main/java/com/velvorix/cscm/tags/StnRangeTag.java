package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.delegates.SettingHelper;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.utils.tags.SWHHTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * tag that renders the HTML for editing a STation Range for a PortPool (stn range) 
 * or for recording (port range).
 * - this prints the main values of the range and, in advanced mode, the range's settings.
 * Summary - the key value pairs are passed in the jsp as attributes.
 *           the stnranges instance is found in the system bean and the edit is applied to the value
 *           from this tag (where the form is)
*/
public class StnRangeTag extends SWHHTagSupport {

  private static Logger log = Logger.getLogger(StnRangeTag.class);

/**
 * implements the tag body using htmlutils and request attributes
 * @return EVAL_PAGE
 */
  public int doEndTag() throws JspException {
    StringBuffer sb = new StringBuffer();
    String oldname = (String) pageContext.getAttribute("oldname", PageContext.REQUEST_SCOPE);
    // A missing or empty oldname means a new range is being added.
    boolean adding = (oldname == null || oldname.length() == 0);
    String sadvanced = (String) pageContext.getAttribute("advanced", PageContext.REQUEST_SCOPE);
    boolean showadvanced = sadvanced != null && sadvanced.equalsIgnoreCase("yes");
    String rngtype = (String) pageContext.getAttribute("stnrangetype", PageContext.REQUEST_SCOPE);
    String poolname = (String) pageContext.getAttribute("pool", PageContext.REQUEST_SCOPE);
    // A fresh range of the requested type; it supplies the labels and setting keys whether adding
    // or editing.
    StnRange dummy = StnRange.GetInstance(rngtype);
    // get the station range
    StnRange rng;
    if(adding)
      rng = dummy;
    else {
      PortMode pm = SystemBean.getInstance().getRecorder().getPortPools().get(poolname);
      // When the pool name matches no port pool, the switch's station pool is searched instead.
      StnPool pool = pm == null ? SystemBean.getInstance().getSysSwitch().getUseStns() : pm.getStnPool();
      rng = pool.getStnRange(oldname);
    }
    
    // For example, an oldname not found in the pool ends here; nothing is printed.
    if(rng == null) {
      log.error("Null station range!");
      return EVAL_PAGE;
    }
    
    // Store the new attribute values as hidden vars
    sb.append("<input type=\"hidden\" name=\"oldname\" value=\"");
    // String.valueOf turns a null oldname into the text "null", so the field is never left out.
    sb.append(HTMLUtils.escapeHtmlSpecials(String.valueOf(oldname)));
    sb.append("\" />");
    sb.append("<input type=\"hidden\" name=\"stnrangetype\" value=\"");
    sb.append(HTMLUtils.escapeHtmlSpecials(String.valueOf((String) pageContext.getAttribute("stnrangetype", PageContext.REQUEST_SCOPE))));
    sb.append("\" />");
    sb.append("<input type=\"hidden\" name=\"editmode\" value=\"");
    // Tells the submit handler whether to create a range or update the one named by oldname.
    sb.append(adding ? "add" : "set");
    sb.append("\" />");
    sb.append("<input type=\"hidden\" name=\"advanced\" value=\"");
    sb.append(showadvanced ? "yes" : "no");
    sb.append("\" />");
    // Add base, top and comment
    doRow(sb, "base", dummy.getBaseLabel(), inputField("base", 16, 16));
    
    doRow(sb, "top", dummy.getTopLabel(), inputField("top", 16, 16));

    doRow(sb, "comment", dummy.getCommentLabel(), inputField("comment", 30, 100));
    
    // Settings are listed when the range is already advanced or the request asked for advanced
    // mode.
    if(rng.isAdvanced() || showadvanced) {
      //display advanced settings details
      Settings settings = rng.getSettings();
      Settings dummysettings = dummy.getSettings();

      for(int i = 0; i < settings.size(); i++) {
        sb.append("<tr><td colspan=\"2\" height=\"4px\"></td></tr>");
        Setting s = settings.get(i);
        // The dummy's settings are read by the same index, so they must come in the same order and
        // be at least as many as the range's, or get(i) fails.
        Setting dummysetting = dummysettings.get(i);

        //display form row: setting label and input
        doRow(sb, "setting." + s.getKey(), "setting." + dummysetting.getKey(), SettingHelper.getInputHTML(pageContext,s));

        // A hint row follows each setting, keyed by the dummy setting's key.
        sb.append("<tr class=\"evenrow\"><td valign=\"top\" colspan=\"2\" class=\"");
        sb.append(getLocalized("general.label.hintclass"));
        sb.append("\">");
        sb.append(getLocalized("setting." + dummysetting.getKey() + ".hint"));
        sb.append("</td></tr>");
      }
    } else {
      // When not shown, settings are carried as hidden inputs so their values survive the next
      // submit, plus a link to switch to advanced mode.
      if(rng.isAbleToBeAdvanced()) {
        Settings settings = rng.getSettings();

        for(Setting setting : settings) {
          String initial = SettingHelper.getParamOrAttribute(pageContext, setting.getParamName());
          sb.append("<input type=\"hidden\" name=\"");
          sb.append(setting.getParamName());
          sb.append("\" value=\"");
          // A value that is neither a parameter nor an attribute is sent as an empty string.
          sb.append(initial == null ? "" : HTMLUtils.escapeHtmlSpecials(initial));
          sb.append("\" />");
        }
        sb.append("<tr>");
          sb.append("<td colspan=\"2\" align=\"right\" class=\"evenrow\" ><a href=\"javascript:goAdvanced()\">");
            sb.append(getLocalized("general.label.advanced"));
          sb.append("</a></td>");
        sb.append("</tr>");
      }
    }
    sb.append("<tr>");
    sb.append("<td colspan=\"2\" height=\"4px\"></td>");
    sb.append("</tr>");
    sb.append("<tr><td align=\"right\" colspan=\"2\">");
      sb.append("<a href=\"javascript:submitblank()\">");
        sb.append("<img border=\"0\" src=\"../images/close.gif\" />");
        sb.append(getLocalized("general.command.close"));
      sb.append("</a>");
      sb.append(getLocalized("general.label.commaspace"));
      // Adding offers "enter and stay open" and "enter and close"; editing offers only "enter".
      if(adding) {
        addLink(sb, "general.command.enterandstayopen", "javascript:submitmore()", true);
        addLink(sb, "general.command.enterandclose", "javascript:submitkey()", false);
      } else 
        addLink(sb, "general.command.enter", "javascript:submitkey()", false);
      sb.append("<a ID=\"end\" NAME=\"end\">&nbsp</a></td></tr>");
    print(sb.toString());
    return EVAL_PAGE;
  }
  
  /**
   * create a form row
   * gets translation, handles error display
   * @param sb is the main buffer that is being appended to
   * @param field the translation key for the field name
   * @param label the translation key for the field label
   * @param body pre formatted html input field 
   */
  private void doRow(StringBuffer sb, String field, String label, String body) {
    // see if this field has an error
    field = field.replace('_','.');
    StringBuffer sbf = new StringBuffer(field);
    int pos;
    while((pos = sbf.indexOf("_")) != -1) {
      sbf.replace(pos, pos + 1, ".");
    }
    // The error attribute key is "err." plus the field with underscores turned to dots, e.g.
    // "setting.a_b" looks up "err.setting.a.b".
    String errmsg = (String) pageContext.getAttribute("err." + sbf.toString(), PageContext.REQUEST_SCOPE);
    if(errmsg != null) {
      sb.append("<tr><td colspan=\"2\" align=\"left\" >");
        sb.append("<table><tr><td valign=\"top\"><img border=\"0\" src=\"../images/error.gif\"></td><td class=\"errormessage\" valign=\"top\">");
          sb.append(errmsg);
        sb.append("</td></tr></table></td></tr>");
    }
    
    sb.append("<tr class=\"evenrow\">");
    
    sb.append("<td width=\"50%\" align=\"left\" valign=\"middle\" class=\"evenrow\">");
    sb.append(getLocalized(label));
    sb.append("</td>");
    sb.append("<td width=\"50%\" align=\"left\" valign=\"middle\" class=\"evenrow\">");
    sb.append(body);
    sb.append("</tr>");
  }
  
  /**
   * display a link for a button
   * @param sb is the html buffer being appended to
   * @param token the translation key for the display text of the link
   * @param action what the href does when the link is clicked
   * @param comma should we follow the link with a localized comma
   */
  private void addLink(StringBuffer sb, String token, String action, boolean comma) {
    sb.append("<a href=\"");
    sb.append(action);
    sb.append("\">");
    sb.append(getLocalized(token));
    sb.append("</a>");
    // The comma separates this link from the next one, so only a non-final link asks for it.
    if(comma)
      sb.append(getLocalized("general.label.commaspace"));
  }
  
  /**
   * generate the HTML for a text box
   * Gets any default value from the request attributes
   * @param name the name of the field
   * @param size the size of the textbox
   * @param maxlength the maxlength of the textbox
   * @return the html
   */
  private String inputField(String name, int size, int maxlength) {
    StringBuffer sb = new StringBuffer("<input type=\"text\" name=\"");
    sb.append(name);
    sb.append("\" size=\"");
    sb.append(Integer.toString(size));
    sb.append("\" maxlength=\"");
    sb.append(Integer.toString(maxlength));
    sb.append("\" value=\"");
    String initial = (String)pageContext.getAttribute(name, PageContext.REQUEST_SCOPE);
    sb.append(HTMLUtils.escapeHtmlSpecials(initial));
    sb.append("\">");
    return sb.toString();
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
