/*
 * Prints a softphone pool total for the ports field. State 2 selects free ports, state 5 selects
 * ports in use (total minus free), and any other state gives 0. A nonzero count with a positive
 * total is shown with a rounded percentage through the localized number-and-percent format;
 * otherwise only the bare count is printed.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.SSCPool;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class OverallTotalTag extends TagSupport {
	private String field;
	private int state;
	
	public int doEndTag() throws JspException
	{
		try {
			SSCPool pool = SSCPool.getInstance();
			int total = pool.getTotal();
			int n = 0;
			if (state == 2) {
				n = pool.getFree();
			}
			else if (state == 5) {
				n = pool.getTotal() - pool.getFree();
			}
			if (field.equalsIgnoreCase("ports")) {
				if (total <= 0 || n == 0) {
					pageContext.getOut().print(n);
				}
				else {
					// Adding 0.5 before truncation rounds to the nearest whole number: 7 of 30
					// gives 23.33 + 0.5, which truncates to 23.
					int percentage = (int) (((double)(100) * n / total) + 0.5);
					pageContext.getOut().print(SystemBean.getLocalized(pageContext, "general.format.numandpercent", Integer.toString(n), Integer.toString(percentage).trim()));			
				}
			}
		} catch (Exception e) {
			throw new JspException("err.portpooltotaltag.exception " + e.getMessage(), e);
		}
		return EVAL_PAGE;
	}
	
	/**
	 * @param state The state to set.
	 */
	public void setState(int state)
	{
		this.state = state;
	}
	
	/**
	 * @param field The field to set.
	 */
	public void setField(String field)
	{
		this.field = field;
	}
	
}
