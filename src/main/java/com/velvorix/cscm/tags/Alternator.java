package com.velvorix.cscm.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base class for the iterating tags. It repeats its body once per row and 
 * lets the body mark each row with an alternating even/odd CSS class.
 * 
 */
public class Alternator extends TagSupport
{
    /**
     * Zero-based index of the current body pass; subclasses read it to pick their current item.
     */
    protected int row;  // Generic row counter
    private int rows;

    /**
     * Initialize in standard format for these tags.
     * @param rows Number of times the body is evaluated
     * @return SKIP_BODY when there are no rows, EVAL_BODY_INCLUDE otherwise
     * @throws JspException
     */
    public int doStartTag(int rows) throws JspException
    {
        // rows must be set before the first body pass because doAfterBody compares against it.
        this.rows=rows;
        row=0;
        // A negative count still evaluates the body once, since only zero skips it.
        return (rows == 0) ? SKIP_BODY : EVAL_BODY_INCLUDE;
    }
    
    /**
     * Increment the counter, and run again until we're out of rows.
     * @throws JspException
     */
    public int doAfterBody() throws JspException
    {
        row++;
        // With rows=3 the body runs for row 0, 1 and 2, then stops once row reaches 3.
        return (row < rows) ? EVAL_BODY_AGAIN : SKIP_BODY;
    }    

    /**
     * Sets the class attribute of an object based on whether the current row is
     * even or odd, and stores the row number in the request attribute 
     * "tablerow". Always call this method from within the body loop.
     * @throws IOException
     */
    public void setClass(PageContext pageContext) throws IOException
    {
        // Row 0 gets "oddrow" and row 1 gets "evenrow", so the names count rows from one.
        if ( row%2 == 1 ) {
            pageContext.getOut().print(" class=\"evenrow\" ");
        } else {
            pageContext.getOut().print(" class=\"oddrow\" ");
        }
        // The row is exposed in request scope so other tags and the page can read the current
        // index.
        pageContext.setAttribute("tablerow", row, PageContext.REQUEST_SCOPE);
    }
}
