/*
 * Custom JSP tag that prints one license or build fact at the end of the tag, chosen
 * case-insensitively by the field attribute: the license generation key, the serial number, or the
 * implementation version. A zero serial number prints the localized not-defined label, and a
 * missing version prints the localized unknown label. An unmatched field prints nothing, and any
 * failure while printing is rethrown as a JspException.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.Parameters;
import com.velvorix.cscm.admin.SystemBean;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LicenseTag extends TagSupport {
	
	private String field;

	public int doEndTag() throws JspException
	{
		try {
			SystemBean sys = SystemBean.getInstance();
			if (field.equalsIgnoreCase("LicGenKey")) {
				pageContext.getOut().print(Integer.toString(sys.getLicense().getLicgenkey()));
			}
			else if (field.equalsIgnoreCase("SerialNumber")) {
				String msg;
				int n = sys.getLicense().getSerialnumber();
				if (n == 0)
					msg = SystemBean.getLocalized(pageContext, "general.label.notdefined");
				else
					msg = Integer.toString(n);
				pageContext.getOut().print(msg);
			}
			else if (field.equalsIgnoreCase("Version")) {
				String version = null;
				try {
					// If getPackage returns null, the exception is swallowed here; in that case,
					// or when the manifest has no implementation version, version stays null and
					// the fallback below applies.
					version = Parameters.class.getPackage().getImplementationVersion();
				} catch (Exception e) {}
				if (version == null)
					version = SystemBean.getLocalized(pageContext, "dvd.state.unknown");
				pageContext.getOut().print(version);
			}
		} catch (Exception e) {
			throw new JspException("err.tags.license", e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param field The field to set.
	 */
	public void setField(String field)
	{
		this.field = field;
	}
}
