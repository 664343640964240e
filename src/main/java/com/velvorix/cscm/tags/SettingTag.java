/*
 * Prints one part of a configuration setting chosen by field: its edit input, description, hint,
 * lock warning, display value, or a Change popup link. The setting comes from the request-scope
 * attribute named by settingobj when that is set. Otherwise it comes from the enclosing
 * IterateSettingsTag, which also supplies the settings key used in the Change link and handles the
 * Class field. An invalid setting's description and link are preceded by an errormessage
 * paragraph, and unknown fields and other failures end as a JspException.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.delegates.SettingHelper;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SettingTag extends TagSupport {
	private String field;
	private String settingobj;

	public int doEndTag() throws JspException {
		try {
			// This stays empty when settingobj is used, so the Change link then carries an empty
			// settings parameter.
			String settingsname = "";
			Setting setting;
			if (settingobj != null)
				setting = (Setting)pageContext.getAttribute(settingobj, pageContext.REQUEST_SCOPE);
			else {
				IterateSettingsTag outer = (IterateSettingsTag)findAncestorWithClass(this, IterateSettingsTag.class);
				setting = outer.getSetting();
				settingsname = outer.getKey();
				if (field.equalsIgnoreCase("Class")) {
					if (outer != null)
						outer.setClass(pageContext);
					return EVAL_PAGE;				
				}
			}
			// A missing setting prints nothing for any field.
			if (setting != null) {
				boolean valid = setting.isValid();
				if (field.equalsIgnoreCase("Input")) {
					pageContext.getOut().print(SettingHelper.getEditHTML(pageContext, setting));
				}
	
				else if (field.equalsIgnoreCase("Desc")) {
					if (!valid)
						pageContext.getOut().print("<P CLASS=\"errormessage\">");
					pageContext.getOut().print(SystemBean.getLocalized(pageContext, "setting." + setting.getKey()));
				}
				else if (field.equalsIgnoreCase("hint")) {
					String hint = SystemBean.getLocalized(pageContext, "setting." + setting.getKey() + ".hint");
					// The hint is printed only when the localized text contains no run of three
					// question marks.
					if (hint.indexOf("???") == -1)
						pageContext.getOut().print(hint);
				}
				else if (field.equalsIgnoreCase("lockwarning")) {
					if (setting.isLocked())
						pageContext.getOut().print(SystemBean.getLocalized(pageContext, "setting." + setting.getKey() + ".lockwarning"));
				}
				else if (field.equalsIgnoreCase("Val"))
					pageContext.getOut().print(SettingHelper.getDisplayHTML(pageContext, setting));
				else if (field.equalsIgnoreCase("ChangeTag")) {
					StringBuffer sb = new StringBuffer("<A HREF=\"#\" onClick=\"mypopup.setUrl(enterform + '&editmode=edit&ispopup=true&settings=");
					sb.append(settingsname);
					sb.append("&name=");
					sb.append(setting.getKey());
					sb.append("'); mypopup.showPopup('popuphere');return false;\">");
					if (!valid)
						sb.append("<P CLASS=\"errormessage\">");
					sb.append(SystemBean.getLocalized(pageContext, "general.command.change"));
					sb.append("</a>");
					pageContext.getOut().print(sb.toString());
				}
				else
					throw new JspException("err.settingtag.invalidfield");
			}
		} catch (Exception e) {
			throw new JspException("err.settingtag.exception", e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param settingobj Sets the settingobj property.
	 */
	public void setSettingobj(String settingobj)
	{
		this.settingobj = settingobj;
	}
	
	/**
	 * @param field Sets the field property.
	 */
	public void setField(String field)
	{
		this.field = field;
	}
}
