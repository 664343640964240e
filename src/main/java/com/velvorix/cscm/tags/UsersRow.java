package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.utils.tags.ResultsRowTag;
import com.velvorix.utils.tags.ResultsRowsTag;

import javax.servlet.jsp.JspException;

public class UsersRow extends ResultsRowTag {
  
  /**
   * Each checked box submits its username as a userrec value.
   */
  protected void leftOfResults(CachedResultSet crs, ResultsRowsTag outer) throws JspException {
    // output the select field
    String username=crs.getRow(outer.getCurrent()).getColumn("username").toString();
    print("<td align=\"center\" class=\"" + outer.getRowclass() + "\">");
    // give this field the unique username as checkbox tag
    print("<input type=\"checkbox\" name=\"userrec\" value=\"" + HTMLUtils.escapeHtmlSpecials(username) + "\"></td>");
  }

  protected void rightOfResults(CachedResultSet crs, ResultsRowsTag outer) throws JspException {
    // output a link opening the edit popup for this user
    String username=crs.getRow(outer.getCurrent()).getColumn("username").toString();
    // Backslashes are handled for the JavaScript string first, and the result is then
    // HTML-escaped, because the browser decodes the onClick attribute before running it. Returning
    // false keeps the # link from navigating.
    String msg="<a href=\"#\" onClick=\"mypopup.setUrl('../servlet/cscm?cmd=users&editmode=edit&ispopup=true&name="
      + HTMLUtils.escapeHtmlSpecials(processBackSlash4JS(username))
      + "'); mypopup.showPopup('popuphere');return false;\">";

    
    print("<td align=\"right\" class=\"" + outer.getRowclass() + "\">"+ msg + getLocalized("general.command.change") + "</a></td>");
  }
  /**
   * Get Localized attribute
   * @param token the key in the resource file
   * @return the resource for the key
   */
  protected String getLocalized(String token) {
    return ServerResources.getMessage(token, pageContext);
  }
}
