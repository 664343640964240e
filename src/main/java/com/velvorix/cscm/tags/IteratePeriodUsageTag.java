package com.velvorix.cscm.tags;

import com.velvorix.cscm.recording.AccumulatedUsage;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Manages iteration of the Usage table in the call stats page. It refers to 
 * the request attribute "usages", an ArrayList of AccumulatedUsages.
 * 
 */
public class IteratePeriodUsageTag extends Alternator
{
    private ArrayList usages;
    private int actualrow;  // Index of the current usage
    
    /**
     * Initialize in standard format for these tags.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        // actualrow is kept alongside the inherited row and moves forward with it on each pass.
        actualrow=0;
        usages=(ArrayList)pageContext.getAttribute("usages", PageContext.REQUEST_SCOPE);
        if ( usages != null ) {
            return super.doStartTag(usages.size());
        } else {
            // A missing "usages" attribute skips the body, the same as an empty list.
            return SKIP_BODY;
        }
    }
    
    /**
     * Increment the counter, and run again until we're out of rows.
     * @throws JspException
     */
    public int doAfterBody() throws JspException
    {
        actualrow++;
        return super.doAfterBody();
    }    

    /**
     * Pick out AccumulatedUsages for the current row.
     * @return AccumulatedUsages for all ports
     */
    public AccumulatedUsage getUsage()
    {
        // Returns null once the iteration is past the end of the list.
        return (usages != null && actualrow < usages.size())?
                (AccumulatedUsage)usages.get(actualrow):
                null;
    }
}
