/*
 * Specialises the shared results heading for the port pool table. A leading Select column and an
 * empty trailing column are added only when the license is not a standby server or the standby
 * pool is locally configured, which is the same condition PortPoolRow uses for its checkbox and
 * Change cells. The base link URL targets the pool's recmode page when a recmode request attribute
 * is set and the cm command otherwise. Messages come from ServerResources.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.utils.tags.ResultsHeadingTag;

import javax.servlet.jsp.JspException;

public class PortPoolHeadingTag extends ResultsHeadingTag {
	
	public PortPoolHeadingTag()
	{
		super();
	}

	@Override
	protected void leftOfFields() throws JspException {
		if (!SystemBean.getInstance().getLicense().isStandbyServer() || StandbySocketPoolController.isLocallyConfigured()) {
			print(" <td class=\"titlerow\" align=\"center\">");
			print(getLocalized("general.label.select"));
			print("</td>");
		}
	}
	
	@Override
	protected void rightOfFields() throws JspException {
		if (!SystemBean.getInstance().getLicense().isStandbyServer() || StandbySocketPoolController.isLocallyConfigured()) {
			print(" <td class=\"titlerow\" align=\"center\">");
			print("</td>");
		}
	}

	@Override
	protected String servletPath() {
		String pm = (String) pageContext.getAttribute("recmode", pageContext.REQUEST_SCOPE);
		if (pm == null)
			return "../servlet/cscm?cmd=cm&editmode=";
		else
			return "../servlet/cscm?cmd=recmode&pool=" + pm + "&editmode=";
	}

	@Override
	protected String reportNoResults() {
		return getLocalized("general.stations.norows");
	}

	@Override
	protected String getLocalized(String token) {
		return ServerResources.getMessage(token, pageContext);
	}
}
