/*
 * Custom JSP tag whose what attribute picks one small page fragment, which is built into a buffer
 * and printed at the end of the tag. The fragments are alternating row classes, a localized
 * period-start heading, tab highlight classes, a recording-mode tab link, a date-range report
 * title, the CTI thread status, or a branded localized string. Several branches read the
 * request-scope attributes tablerow, lastcmd and recmode, and tablerow is also written here, so
 * successive tags in one request share a counter. An unknown what prints an empty string, and any
 * exception is logged and rethrown as a JspException.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.utils.layout.DateFormatter;
import com.velvorix.utils.tags.DateRangeHelper;

import java.sql.Timestamp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

public class MiscTag extends TagSupport {
	private static Logger log = Logger.getLogger(MiscTag.class);
	
	private String what;
	private String page;
	private String param;

	public int doEndTag() throws JspException {
		try {
			SystemBean sys = SystemBean.getInstance();
			StringBuffer out = new StringBuffer();
			if (what.equalsIgnoreCase("newrow")) {
				// The counter lives in request scope, so each use in the same request advances it:
				// the first call stores 0 and yields oddrow, the second stores 1 and yields
				// evenrow, and so on.
				Integer oldrow = (Integer) pageContext.getAttribute("tablerow", pageContext.REQUEST_SCOPE);
				Integer newrow;
				if (oldrow == null)
					newrow = 0;
				else
					newrow = oldrow.intValue() + 1;
				pageContext.setAttribute("tablerow", newrow, pageContext.REQUEST_SCOPE);
				if (newrow.intValue() % 2 == 1)
					out.append(" class=\"evenrow\"");
				else
					out.append(" class=\"oddrow\"");
			}
			else if (what.equalsIgnoreCase("PeriodStart")) {
				DateFormatter df = new DateFormatter(pageContext);
				// The period start is turned into a Timestamp through its millisecond value before
				// formatting, and the result fills the localized since heading.
				Timestamp t = new Timestamp(sys.getRecorder().getPortPools().getPeriodstart().getTime());
				out.append(SystemBean.getLocalized(pageContext, "systemstate.heading.since", df.format(t), null));			
			}
			else if (what.equalsIgnoreCase("page") && page != null) {
				String currentpage = (String)pageContext.getAttribute("lastcmd", pageContext.REQUEST_SCOPE);
				if (currentpage != null && currentpage.equalsIgnoreCase(page))
					out.append(" class=\"whiteback\" ");
				else
					out.append(" class=\"greyback\" ");
			}
			else if (what.equalsIgnoreCase("recmodelink")) {
				// The tag must be nested in an IteratePortPoolsTag, whose current mode supplies
				// both the pool key for the link and its short label.
				IteratePortPoolsTag outer = (IteratePortPoolsTag)findAncestorWithClass(this, IteratePortPoolsTag.class);
				PortMode labelmode = outer.getRecMode();
				if (labelmode != null) {
					String pagename = labelmode.getKey();
					String classname;
					String currentrecmode = (String)pageContext.getAttribute("recmode", pageContext.REQUEST_SCOPE);
					// The mode key is compared case-insensitively with the request's recmode, so
					// the selected pool gets the whiteback class on both the cell and the link.
					if (currentrecmode != null && currentrecmode.equalsIgnoreCase(pagename))
						classname = "whiteback";
					else
						classname = "greyback";
					out.append("<td align=\"left\" class=\"");
					out.append(classname);
					out.append("\"><a href=\"../servlet/cscm?cmd=recmode&pool=");
					out.append(pagename);
					out.append("\" class=\"");
					out.append(classname);
					out.append("\">");
					out.append(SystemBean.getLocalized(pageContext, labelmode.getShortNameToken()));
					out.append("</a></td>");
				}
			}
			else if (what.equalsIgnoreCase("alert")) {
				// Uses the same lastcmd comparison as the page branch but with the red class
				// variants; without a page attribute nothing is printed.
				if (page != null) {
					String currentpage = (String)pageContext.getAttribute("lastcmd", pageContext.REQUEST_SCOPE);
					if (currentpage != null && currentpage.equalsIgnoreCase(page))
						out.append(" class=\"redwhiteback\" ");
					else
						out.append(" class=\"redgreyback\" ");
				}
			}
			else if (what.equalsIgnoreCase("TimedReport")) {
				DateRangeHelper drh = (DateRangeHelper)pageContext.getRequest().getAttribute("daterange_helper");
				if (drh != null)
					out.append(SystemBean.getLocalized(pageContext, param, drh.getSDateString(), drh.getEDateString()));
			}
			else if (what.equalsIgnoreCase("cti")) {
				out.append(JTAPIThread.getInstance().getStatus());
			}
			else if (what.equalsIgnoreCase("branded")) {
				// The key gets a _csipo suffix when CSCMProperties reports that mode; for example,
				// param title becomes title_csipo.
				out.append(SystemBean.getLocalized(pageContext, param + (CSCMProperties.isCSIPO()?"_csipo":""), null, null));
			}
			pageContext.getOut().print(out.toString());
		} catch (Exception e) {
			log.error("err.tags.misc", e);
			throw new JspException("err.tags.misc " + e.getMessage(), e);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param what Sets the what property.
	 */
	public void setWhat(String what)
	{
		this.what = what;
	}
	
	/**
	 * @param page Sets the page property.
	 */
	public void setPage(String page)
	{
		this.page = page;
	}
	
	/**
	 * @param param Sets the param property.
	 */
	public void setParam(String param)
	{
		this.param = param;
	}
}
