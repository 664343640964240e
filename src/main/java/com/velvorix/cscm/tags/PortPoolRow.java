/*
 * Adds per-row cells to the port pool results table, matching PortPoolHeadingTag's extra columns
 * under the same standby condition. The left cell is a checkbox named range whose value is the
 * row's station range, and the right cell is a Change link that opens a popup editor for that
 * range. The range is read from column 1 of the current row of the cached result set, and the pool
 * comes from a request-scope attribute.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.utils.tags.ResultsRowTag;
import com.velvorix.utils.tags.ResultsRowsTag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;

public class PortPoolRow extends ResultsRowTag {
	
	public PortPoolRow()
	{
		super();
	}
	
	@Override
	protected void leftOfResults(CachedResultSet crs, ResultsRowsTag outer)
			throws JspException {
		if (!SystemBean.getInstance().getLicense().isStandbyServer() || StandbySocketPoolController.isLocallyConfigured()) {
			// Column 1 of the row at the outer tag's current position holds the range name. It is
			// HTML-escaped because it is placed inside a value attribute.
			String stns = (crs.getRow(outer.getCurrent()).getColumn(1)).toString();
			print("<td align=\"center\" class=\"" + outer.getRowclass() + "\">");
			print("<input type=\"checkbox\" name=\"range\" value=\"" + HTMLUtils.escapeHtmlSpecials(stns) + "\"></td>");
		}
	}
		
	@Override
	protected void rightOfResults(CachedResultSet crs, ResultsRowsTag outer)
			throws JspException {
		if (!SystemBean.getInstance().getLicense().isStandbyServer() || StandbySocketPoolController.isLocallyConfigured()) {
			String pool = (String) pageContext.getAttribute("pool", pageContext.REQUEST_SCOPE);
			String stns = (crs.getRow(outer.getCurrent()).getColumn(1)).toString();
			StringBuffer sb = new StringBuffer();
			sb.append("<td align=\"right\" class=\"").append(outer.getRowclass()).append("\">");
			// The pool and range are URL-encoded because they go into a query string inside a
			// JavaScript string literal in the onClick handler.
			sb.append("<A HREF=\"#\" onClick=\"mypopup.setUrl(enterform + '&editmode=edit&ispopup=true&pool=").append(encodeParam(pool)).append("&oldname=");
			sb.append(encodeParam(stns));
			sb.append("'); mypopup.showPopup('popuphere');return false;\">");
			sb.append(SystemBean.getLocalized(pageContext, "general.command.change")).append("</a></td>");
			print(sb.toString());
		}
	}
	
	@Override
	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}

	/**
	 * Null input returns null, which StringBuffer.append writes as the text null. UTF-8 is a
	 * charset every Java platform must support, so the HTML-escaping branch is only a formal
	 * fallback.
	 */
	private static String encodeParam(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return HTMLUtils.escapeHtmlSpecials(value);
		}
	}
	
}
