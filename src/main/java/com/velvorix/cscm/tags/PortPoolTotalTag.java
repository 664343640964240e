/*
 * Prints the name, mode or port count of a station sub-pool, a port pool, or the recorder's whole
 * softphone bank, depending on which iterator encloses the tag. An enclosing IterateSubPoolsTag
 * takes precedence over IteratePortPoolsTag, and with neither the recorder's own bank is used. The
 * source objects are picked while holding the SoftPhoneBank global lock. The count for state is
 * then printed with a rounded percentage of the total: states below 6 come from per-state counts,
 * and 6 or more means the total.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.PooledStnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.SoftPhoneBank;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PortPoolTotalTag extends TagSupport {
	private String field;
	private int state;
	
	@Override
	public int doEndTag() throws JspException
	{
		try {
			IterateSubPoolsTag outersub = (IterateSubPoolsTag) findAncestorWithClass(this, IterateSubPoolsTag.class);
			IteratePortPoolsTag outer = null;

			// The port pool iterator is looked up only when no sub-pool iterator encloses the tag
			// or when Class is requested, so outer stays null inside a sub-pool for the other
			// fields.
			if (outersub == null || field.equalsIgnoreCase("Class")) {
				outer = (IteratePortPoolsTag)findAncestorWithClass(this, IteratePortPoolsTag.class);
				if (field.equalsIgnoreCase("Class")) {
					if (outer != null)
						outer.setClass(pageContext);
					return EVAL_PAGE;				
				}
			}
			PortMode pm; 
			SoftPhoneBank spb = null;
			PooledStnRange rng = null;

			// Only the choice of range, mode and bank happens under the lock; sizes and counts are
			// read after it is released.
			synchronized (SoftPhoneBank.getGlobalLock()) {
				if (outersub != null) {
					pm = null;
					rng = outersub.getPooledStnRange();
					// A sub-pool iterator without a current range prints nothing.
					if (rng == null)
						return EVAL_PAGE;
				}
				else if (outer != null) {
					pm = outer.getRecMode();
					if (pm != null)
						spb = pm.getSoftphones();
				}
				else {
					pm = null;
					spb = SystemBean.getInstance().getRecorder().getSoftphones();
				}
			}

			if (field.equalsIgnoreCase("name")) {
				if (rng != null) {
					// A nonempty comment takes precedence over the range name.
					if (rng.getComment() != null && rng.getComment().length() > 0) {
						pageContext.getOut().print(rng.getComment());
						return EVAL_PAGE;					
					}
					else {
						pageContext.getOut().print(rng.getName());			
					}
				}
				return EVAL_PAGE;
			}
			else if (field.equalsIgnoreCase("mode")) {
				if (pm != null) {
					pageContext.getOut().print(SystemBean.getLocalized(pageContext, pm.getShortNameToken()));
					return EVAL_PAGE;					
				}
				else {
					pageContext.getOut().print(SystemBean.getLocalized(pageContext, "general.label.noneallocated"));
					return EVAL_PAGE;					
				}

			}
			long total = 0;
			if (rng != null)
				total = rng.size();
			else if (spb != null)
				total = spb.size();
			long n;
			// States 0 to 5 index the per-state counts, for example numPhonesByState()[2]. Any
			// state of 6 or more uses the full total, which prints as 100% when the total is
			// positive.
			if (state < 6) {
				if (outersub != null)
					n = outersub.getPhonesInState(state);
				else if (outer != null) 
					n = outer.getPhonesInState(state);
				else 
					n = spb.numPhonesByState()[state];
			}
			else
				n = total;
			if (field.equalsIgnoreCase("ports")) {
				if (total <= 0 || n == 0) {
					// Inside a port pool iterator whose current mode is null, a zero count is left
					// blank rather than printed as 0.
					if (pm == null && outer != null)
						return EVAL_PAGE;
					pageContext.getOut().print(n);
					return EVAL_PAGE;
				}
				else {
					int percentage = (int) (((double)(100) * n / total) + 0.5);
					pageContext.getOut().print(SystemBean.getLocalized(pageContext, "general.format.numandpercent", Long.toString(n), Integer.toString(percentage).trim()));			
					return EVAL_PAGE;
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
