package com.velvorix.cscm.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * This ultra-simple tag emits one field (Class, Desc or Value) of the current
 * row of the enclosing IterateCSCMStateTag.
 * 
 */
public class CSCMStateTag extends TagSupport
{
    private String field;   // Bean proppertry name
    private static Logger log=Logger.getLogger(CSCMStateTag.class);
    
    /**
     * Try to find the IterateCSCMStateTag; then emit the CSS class attribute,
     * the description or the value of the current row.
     * @throws JspException
     */
    public int doEndTag() throws JspException
    {
        try {
            IterateCSCMStateTag outer=(IterateCSCMStateTag)
                findAncestorWithClass(this, IterateCSCMStateTag.class);
    
            // Outside an IterateCSCMStateTag the tag prints nothing.
            if (outer == null) {
                return EVAL_PAGE;
            } else if (field.equalsIgnoreCase("Class")) {
                outer.setClass(pageContext);
            } else if (field.equalsIgnoreCase("Desc")) {
                pageContext.getOut().print(outer.getDesc(pageContext));
            } else if (field.equalsIgnoreCase("Value")) {
                pageContext.getOut().print(outer.getValue(pageContext));
            }
        } catch (Exception e) {
            log.error("cscmstatetag", e);
            throw new JspException("err.cscmstatetag.exception", e);
        }
        return EVAL_PAGE;
    }

    /**
     * Set the CSCM state field type to be accessed
     * @param field Name of the field type
     */
    public void setField(String field)
    {
        this.field=field;
    }
}
