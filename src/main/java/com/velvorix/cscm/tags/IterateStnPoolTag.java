package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.SystemBean;

import javax.servlet.jsp.JspException;

/**
 * Loops through the list of stn pool ranges of the system switch, or prints
 * the pool size or the number of available channels.
 * 
 */
public class IterateStnPoolTag extends Alternator
{
    private String field;   // Bean proppertry name
    
    /**
     * Without a field, iterate over the stn ranges; with "size" or 
     * "available", print that number instead.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        try {
            StnPool pool=SystemBean.getInstance().getSysSwitch().getUseStns();
            if (pool==null)
            {
                throw new JspException("err.stnpooltag.invalid");
            }
            // With no field the tag iterates the ranges; with a field it prints one number and
            // returns EVAL_PAGE, outside the usual skip or include return values.
            if (field==null) {
                return super.doStartTag(pool.stnRanges.size());
            } else if (field.equalsIgnoreCase("size")) {
                pageContext.getOut().print(
                        Integer.toString(pool.size()));
            } else if (field.equalsIgnoreCase("available")) {
                SystemBean sys=SystemBean.getInstance();
                // The available count is the licensed total channels minus the pool size, e.g. 100
                // - 40 = 60.
                pageContext.getOut().print(Integer.toString(
                        sys.getLicense().getTotalChans() - pool.size()));
            }
            return EVAL_PAGE;
        } catch (Exception e) {
            throw new JspException("err.stnpooltag.exception", e);
        }
    }
    
    /**
     * Set the switch field type to be accessed
     * @param field Name of the field type
     */
    public void setField(String field)
    {
        this.field=field;
    }
}
