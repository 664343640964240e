/*
 * Supplies the users results table heading: a localized select column on the left, a blank column
 * on the right, the users command path and the message shown when no users are found.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsHeadingTag;

import javax.servlet.jsp.JspException;

public class UsersHeadingTag extends ResultsHeadingTag {
  
  protected void leftOfFields() throws JspException {
    print(" <td width=\"10%\" class=\"titlerow\" align=\"center\">");
    print(getLocalized("general.label.select"));
    print("</td>");
  }
  /**
   * Left blank so the heading has as many columns as each UsersRow, whose right-hand cell holds
   * the change link.
   */
  protected void rightOfFields() throws JspException {
    print(" <td width=\"10%\" class=\"titlerow\" align=\"center\">");
    print("</td>");
  }
  protected String servletPath(){
    return "../servlet/cscm?cmd=users&editmode=";
  }
  
  protected String reportNoResults() {
    return getLocalized("general.users.norows");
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
