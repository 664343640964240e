/*
 * Tag nested in an IteratePeriodUsageTag that prints one column of the iterator's current
 * accumulated usage, chosen by field: mode, usage count or detail listing. The Class field instead
 * lets the enclosing iterator set the row class. When there is no current usage, mode prints a
 * localized no-rows message and the other fields print nothing.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.AccumulatedUsage;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PeriodUsageTag extends TagSupport {
	private String field;
	

	public int doEndTag() throws JspException
	{
		try {
			IteratePeriodUsageTag outer = (IteratePeriodUsageTag)findAncestorWithClass(this, IteratePeriodUsageTag.class);
			if (field.equalsIgnoreCase("Class")) {
				if (outer != null)
					outer.setClass(pageContext);
				// This returns before any output is built, so the Class field never writes text.
				return EVAL_PAGE;				
			}
			AccumulatedUsage usage = outer.getUsage();
			StringBuffer out = new StringBuffer();
			if (field.equalsIgnoreCase("mode")) {
				if (usage == null)
					out.append(SystemBean.getLocalized(pageContext, "usage.body.norows"));
				else
					out.append(SystemBean.getLocalized(pageContext, "recmode." + usage.getName() + ".short"));
			}
			else if (usage != null) {
				if (field.equalsIgnoreCase("usage")) {
					out.append(usage.getCount());			
				}
				else if (field.equalsIgnoreCase("detail")) {
					String list = usage.getListing();
					// A null listing is shown as the localized not-applicable label.
					if (list == null)
						out.append(SystemBean.getLocalized(pageContext, "general.label.na"));
					else
						out.append(usage.getListing());
				}
			}
			pageContext.getOut().print(out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException("err.periodusagetag.exception " + e.getMessage(), e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param field Sets the field property.
	 */
	public void setField(String field)
	{
		this.field = field;
	}
}
