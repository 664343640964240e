/*
 * Renders the editing controls for one filter in the side panel, as the body of an enclosing
 * FilterPaneTag that repeats once per layout filter. At the end tag it reads the pane's current
 * filter and setting, prints a heading row, then the input rows chosen by the filter's type, then
 * an error row when the setting is erroneous. Field names come from the filter and values from the
 * setting. The generated script and links address the form as document.searchPanel, so the page's
 * form must carry that name.
 */
package com.velvorix.vx2.tags;

import com.velvorix.utils.session.SessionState;
import com.velvorix.utils.tags.SWHHTagSupport;
import com.velvorix.vx2.database.Callset;
import com.velvorix.vx2.layout.Filter;
import com.velvorix.vx2.layout.FilterSetting;
import com.velvorix.vx2.layout.Operator;
import com.velvorix.vx2.resources.ServerResources;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

// filter tag, formats appropriate display

public class FilterTag extends SWHHTagSupport {

    /**
     * All three are refilled by doEndTag for the current pane iteration before any emit method
     * reads them.
     */
    private Filter filter;
    private FilterSetting fs;
    private String displayName;

    // convert operator constants to message keys of human readable ops
    
    private static final String[] readableOps = {
        "filter.none",
        "filter.equals",
        "filter.lessthan",
        "filter.greaterthan",
        "filter.lessthanorequal",
        "filter.greaterthanorequal",
        "filter.startswith",
        "filter.endswith",
        "filter.contains",
    };

    public int doEndTag() throws JspException {
        // The pane's index decides which filter is shown, so this tag must sit inside a
        // FilterPaneTag body; with no such ancestor, outer is null and the next line throws a
        // NullPointerException.
        FilterPaneTag outer = (FilterPaneTag) 
            findAncestorWithClass(this, FilterPaneTag.class);
        this.filter = outer.getFilter();
        this.fs = outer.getFilterSetting();
        // When the pane has no setting, an empty one is built from the request, so the emit
        // methods below can read fs without null checks.
        if (this.fs == null) this.fs = FilterSetting.getEmptyFilterSetting(this.filter, 
        				                                   (HttpServletRequest) pageContext.getRequest());
		this.displayName = filter.getDisplayName(pageContext);
        
        emitHeader();
        
        // Types 2, 3, 5 and 6 share the operator select plus one text field, type 1 gets start and
        // end date rows, and type 7 gets the callset picker; any other value aborts the page with
        // a JspException.
        switch(filter.getType()) {
            case 1:
                doDate();
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                doString();
                break;
            // Type 4 writes no input row, so only the heading and any error row appear.
            case 4:
                // this means there's no editing, in effect
                break;
            case 7:
				doCallset();
				break;
			default:
                throw new JspException("unknown filter type");
        }
        
        emitTail();
        
        return EVAL_PAGE;
    }
    
    private void emitHeader()
        throws JspException
    {
        innerTable("sidebarheading", this.displayName);
    }
    
    private void emitTail()
        throws JspException 
    {
        // The error row follows the inputs and shows the setting's localized message.
        if (this.fs.isErroneous()) {
        	innerTable("errormessage", this.fs.getErrorMessage(pageContext));
        }
    }
    
    /**
     * Nests a one-cell table in a colspan 3 row, so heading and error text span all three panel
     * columns.
     */
    private void innerTable(String displayclass, String msg) 
		throws JspException
	{   
        println("<tr class=\"sidegrouping-bkg\">");
        println("<td colspan=\"3\">");

        println("<table cellSpacing=\"0\" cellPadding=\"6\" border=\"0\">");
        println("<tr><td class=\""+displayclass+"\">"); 
        println(msg);
        println("</td></tr></table></td></tr>");
	}

    // there are 3 columns in all cases, so colspan=3
    
	private void doString()
		throws JspException 
	{
        println("    <tr class=\"sidegrouping-bkg\">");
        // The operator select fills the first column and the text field for parameter 1 spans the
        // other two; the value is escaped because it lands inside a double-quoted attribute.
        println("     <td align=\"left\" nowrap=\"true\">&nbsp;<select " + 
				"name=\"" + this.filter.getOperatorFieldName() + "\" " +
                "class=\"leftsearchitem\">");
        doOperators();
        println("      </select>&nbsp;</td>");
        println("      <td colspan=\"2\" nowrap=\"true\"" + 
				"><input class=\"rightsearchitem\" name=\"" +
                this.filter.getParamFieldName(1) + "\"" + 
				" value=\"" + escapeHtml(this.fs.getDisplayParam(1, pageContext)) + "\"/>&nbsp;</td>");
        println("    </tr>");
	}
    
	private void doOperators()
		throws JspException 
	{
        // Only the operators this filter allows are listed. Each option's value is the numeric op
        // and its label is the localized key at that index of readableOps, e.g. op 2 reads
        // "filter.lessthan", so op must lie in 0 to 8. The option matching the setting's operator
        // is marked selected, so the current choice survives a redraw.
        Iterator i = filter.getOperators().iterator();
        while (i.hasNext()) {
            Operator operator = (Operator) i.next();
            int op = operator.getOp();
            String selected = this.fs.getOperator().getOp() == op ? " selected"
                                                             : "";
            println("       <option value=\"" + op + "\"" + selected +
                    ">" + getLocalized(readableOps[op]) + "</option>");
        }
	}
    
	private void doDate()
		throws JspException 
	{
        // start and end dates
        String scalname = "scal_" + this.filter.getName();
        String sanchor =  "sanc_" + this.filter.getName();

        String ecalname = "ecal_" + this.filter.getName();
        String eanchor = "eanc_" + this.filter.getName();

        // Parameters 1 and 2 fill the start date and time fields, 3 and 4 the end ones; the filter
        // name in each script variable and anchor id keeps several date filters on one page apart.
        doDatePart(scalname, sanchor,
                   filter.getParamFieldName(1),
                   filter.getParamFieldName(2),
                   this.fs.getDisplayParam(1, pageContext),
                   this.fs.getDisplayParam(2, pageContext));
        doDatePart(ecalname, eanchor,
                   filter.getParamFieldName(3),
                   filter.getParamFieldName(4),
                   this.fs.getDisplayParam(3, pageContext),
                   this.fs.getDisplayParam(4, pageContext));
        // Date filters show no operator select, so the setting's operator travels back in this
        // hidden field.
        println("    <input type=\"hidden\" name=\"" + 
                this.filter.getOperatorFieldName() + "\" value=\"" +
                this.fs.getOperator().getOp() + "\"/>");
    }
    
	private void doDatePart(String calname,
			    String anchor,
                            String f1, String f2,
                            String v1, String v2)
		throws JspException
	{
		// a calendar popup script, then a row with date, calendar link and time
		
        String caltitle = getLocalized("search.calendar.title");      
        String months   = getLocalized("search.calendar.months" );     
        String amonths  = getLocalized("search.calendar.amonths");    
        String days     = getLocalized("search.calendar.days"   );       
        String startDay = getLocalized("search.calendar.startday"); 
        String today    = getLocalized("search.calendar.today"); 
		String outformat = getLocalized("general.outdate.short");    
        String yearBeforeMonth = getLocalized("search.calendar.yearbeforemonth"); 
        String yearLabel = getLocalized("search.calendar.yearlabel"); 

        // Each call writes its own CalendarPopup script block, so the start and end rows get
        // separate popups.
        println ("  <script language=\"JavaScript\">");
        println ("   var " + calname + " = new CalendarPopup();");
        println ("   " + calname + ".setTextLabel('" + months + 
                            "','" + amonths + 
                            "','" + days + 
				"','" + today + 
				"','" + caltitle + "');");
        println ("   " + calname + ".setWeekStartDay(" + startDay + ");");
        println ("   " + calname + ".offsetX = -60;");
        println ("   " + calname + ".offsetY = 20;");
        // Only the exact value "1" turns on year-before-month display and its year label; any
        // other value keeps the default order.
        if (yearBeforeMonth.equals("1")) {
            println("   " + calname + ".showYearBeforeMonth();");
            println("   " + calname + ".setYearLabel('" + yearLabel + "');");
        }
        println("  </script>");
        
        println("  <tr class=\"sidegrouping-bkg\">");
        println("    <td align=\"left\" nowrap=\"true\">&nbsp;" + 
			"<input class=\"leftsearchitem\" " + 
                        "name=\"" + f1 + "\" value=\""+escapeHtml(v1)+"\"/>&nbsp;</td>");
        // The link passes the date field f1, the anchor id and the localized short date format to
        // select; returning false keeps the link from navigating. The time field f2 has no popup.
        println("    <td nowrap=\"true\"><a id=\"" + anchor + "\" " +
                        "onclick=\"" + calname + 
                	".select(document.searchPanel." + f1 + 
				",'" + anchor + "','" + outformat + "'); " +
                	"return false;\" >");
        println("    <img src=\"../images/calendar.gif\" height=\"20\" "+
						 "width=\"24\" border=\"0\"></a></td>");
        println("    <td nowrap=\"true\">" + 
		"<input class=\"timesearchitem\" name=\"" + 
                	f2 + "\" value=\"" + escapeHtml(v2) + "\"  />&nbsp;</td>");
        
        println("  </tr>");
    }
    
	private void doCallset()
		throws JspException 
	{
        // Parameter 1 names the callset select and parameter 2 a hidden flag starting at "false".
        String f1 = this.filter.getParamFieldName(1);
        String f2 = this.filter.getParamFieldName(2);

        println("    <tr class=\"sidegrouping-bkg\">");
        println("     <td colspan=\"3\" align=\"left\" nowrap=\"true\">" +
                    "&nbsp;<select name=\"" + f1 + "\">");
        this.doCallSetNames();
        println("      </select>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        println("      <input type=\"hidden\" name=\"" + f2 + "\" " +
                "value=\"false\">");
        // The delete link acts only when a callset other than the blank entry (value 0) is chosen
        // and the user confirms; it then sets the flag to "true" and submits, so the server
        // receives the chosen id with the delete flag.
        println("      <a href=\"#\" onclick=" +
                                      "\"if (document.searchPanel." + f1 + 
                        ".value!=0) { if (window.confirm('" +
                	getLocalized("search.alert.delcallset") + "')) " +
                  "{document.searchPanel." + f2 + ".value='true'; " +
                  "document.searchPanel.submit();}} return false;\">" +
                "<img src=\"../images/delete.gif\" alt=\"" +
                getLocalized("search.tooltip.delcallset") + "\" " +
                "border=\"0\" height=\"16\" width=\"16\"></a>");
        println("     </td>");
        println("    </tr>");
    }

	private void doCallSetNames() 
		throws JspException 
	{
        Callset[] sets = Callset.getCallsets(SessionState.
                getFromPageContext(pageContext).
                getUsername());
        
		// The blank first option has value 0, which the delete link treats as no callset chosen.
		println("       <option value=\"0\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
				"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
				"</option>");
        
		String selected;
        
		// Option values are callset ids, but preselection compares names with display parameter 1,
		// so two callsets sharing a name would both be marked selected.
		for(int i=0; i<sets.length; i++) {
            selected = sets[i].getName().
                                     equals(this.fs.getDisplayParam(1, pageContext)) ? " selected" : "";
            println("       <option value=\"" + sets[i].getId() + "\"" +
                                 selected + ">" + escapeHtml(sets[i].getName()) +
			    "</option>");
        }
	}

	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}

	/**
	 * Null passes through as null. Five characters are escaped; for example, a"b<c becomes
	 * a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		// Sized to the input length; the buffer grows as entities lengthen the text.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
