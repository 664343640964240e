/*
 * Writes the layout chooser for the search panel from the shared LayoutCache. With at most one
 * cached layout it only emits a hidden "layout" field naming the first layout. Otherwise a table
 * row holds a select whose change runs doNewLayout, with the session's current layout choice
 * preselected.
 */
package com.velvorix.vx2.tags;

import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.SWHHTagSupport;
import com.velvorix.vx2.layout.LayoutCache;
import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;

public class LayoutSelectTag extends SWHHTagSupport {

	// column span of the layout selection cell
	
    private String colspan;
	
    public int doEndTag() throws JspException {
        LayoutCache lc = LayoutCache.getInstance();
        
		if (lc.getCount() <= 1) {
            println("<input type=\"hidden\" name=\"layout\" " +
                    "value=\"" + lc.firstLayout().getName() + "\">");
        } else {
			println("<tr>");
            print("          <td class=\"sidegroupheading\" " + 
                        "colspan=\"" + colspan + "\">&nbsp;");
            println("<select name =\"layout\" onchange=\"doNewLayout()\">");
            
			SessionState ss = SessionState.getFromPageContext(pageContext);
            String[] names = lc.getNames();
            String lang = ServerResources.getLanguage(pageContext);
			for (int i=0; i<names.length; i++) {
				String name = names[i];
                String selected = name.equals(ss.getLayoutChoice()) ? 
                    " selected" : "";
                // Labels use the page language; a layout with no name in that language shows as
                // ???name???, so layout "basic" would read ???basic???.
                String displayName = lc.getByName(name).getDisplayName(lang);
                displayName = (displayName==null) ? ("???"+name+"???") : displayName;
                println("            <option value=\"" + name + "\"" + 
						selected + ">" + displayName + "</option>");
            }
            
			println("            </select>");
            println("          </td>");
            println("        </tr>");
        }
        
		return EVAL_PAGE;
    }
	
    
	/**
	 * colspan is the tag attribute, copied as given into the heading cell.
	 */
	public String getColspan() {
        return colspan;
    }
    public void setColspan(String colspan) {
        this.colspan = colspan;
    }

	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}
}
