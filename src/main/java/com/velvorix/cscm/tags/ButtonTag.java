package com.velvorix.cscm.tags;

import javax.servlet.jsp.JspException;

/**
 * This tag represents a custom styled button.
 * The border of the button, font, color, etc properties are stored in custom 
 * CSS tags. And the action is implemented in the Javascript file. This tag just
 * creates an "abstract idea" representing the button.
 * 
 */
public class ButtonTag extends AdminTagSupport
{
    protected String title;
    protected String action;
    protected String align;
    
    /**
     * Emit <td>, the table of the button and a row to put a label in.
     * @return EVAL_PAGE
     * @throws JspException
     */
    public int doEndTag() throws JspException
    {
        // The column is right-aligned when no "align" attribute is given.
        println("<td align=\"" + 
                (align != null? align:"right") + "\">");
        print("<table isListBtn=\"false\" cellpadding=\"0\" enabled=\"true\"" + 
                " class=\"buttonBorderBlue\" cellspacing=\"0\" border=\"0\"" + 
                " onClick=\"");
        // The action is written straight into the onClick attribute, so it must be valid
        // JavaScript with no double quotes.
        print(action);
        println("\" nowrap>");
        println("<tr>");
        println("<td class=\"buttonBlue\" nowrap>");
        // The title is a localization key, not literal text.
        println(getLocalized(title));
        println("</td>");
        println("</tr>");
        println("</table>");
        println("</td>");
        return EVAL_PAGE;
    }    
    
    /**
     * Setter for "title" attribute.
     * @param title Button label
     */
    public void setTitle(String title)
    {
        this.title=title;
    }
    
    /** 
     * Setter for "action" attribute.
     * @param action Javascript function to call when clicking the button
     */
    public void setAction(String action)
    {
        this.action=action;
    }

    /** 
     * Setter for "align" attribute.
     * @param align Horizontal column alignment
     */
    public void setAlign(String align)
    {
        this.align=align;
    }

}
