package com.velvorix.vx2.tags;

import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.SWHHTagSupport;
import com.velvorix.vx2.layout.Filter;
import com.velvorix.vx2.layout.FilterSetting;
import com.velvorix.vx2.layout.FilterSettings;
import com.velvorix.vx2.resources.ServerResources;

import javax.servlet.jsp.JspException;

// filter pane tag, initializes filtering tags and date formats

public class FilterPaneTag extends SWHHTagSupport {

    // this tag is based on layout and filter settings
    
    private Layout layout;
    private int index;     // the filter that is active
    private FilterSettings settings; // current settings
    
	// this close tag puts out a couple of date formats in hidden fields.
    
    public int doEndTag() throws JspException {
        // The date and time formats are written once, after all filter rows, for the page scripts
        // to read.
        String outdformat = getLocalized("general.outdate.short");
        String outtformat = getLocalized("general.outtime.short");
        println("   <input type=\"hidden\" name=\"dateformat\" value=\"" + outdformat + "\"/>");
        println("   <input type=\"hidden\" name=\"timeformat\" value=\"" + outtformat + "\"/>");
        return EVAL_PAGE;
    }
    
    // initialize tag; the body is only evaluated
    // when the layout has filters
    
    public int doStartTag() throws JspException {
        SessionState ss = SessionState.getFromPageContext(pageContext);
        this.layout = ss.getLayout();
        // The index is reset at every start, so a reused tag instance always begins with the first
        // filter.
        this.index = 0;
        this.settings = ss.getSettings();
        // The body is evaluated once per filter. With zero filters it is skipped, so getFilter is
        // never called on an empty layout.
        if (layout.getFilterCount() > 0) {
            return EVAL_BODY_INCLUDE;
        } else {
            return SKIP_BODY;
        }
    }
    
    // called after each body evaluation, moves on to the next filter

    public int doAfterBody() throws JspException {
        // The index advances after each pass. With 3 filters the body runs for index 0, 1 and 2
        // and stops when the index reaches 3.
        index++;
        if (index == layout.getFilterCount()) {
            return SKIP_BODY;
        } else {
            return EVAL_BODY_AGAIN;
        }
    }
    
	// rest are methods for filter tags

    public Filter getFilter() {
        return layout.getFilter(index);
    }
    
    /**
     * Returns null when the session has no settings; FilterTag then builds an empty setting
     * itself.
     */
    public FilterSetting getFilterSetting() {
        if (settings == null) 
            return null;
        else
            return this.settings.getSetting(index);
    }

	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}

}
