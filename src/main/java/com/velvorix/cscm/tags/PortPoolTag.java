/*
 * Prints one field of the recording port mode named by the request-scope pool attribute, looked up
 * in the recorder's port pools. When no mode matches, the Next field yields a link to the mode
 * returned by nextAvailableMode(null), and any other field prints the localized none-allocated
 * label. For a known mode, field selects its name, short name, description, add or delete link
 * text, capacity, remaining licensed capacity, or previous and next navigation links.
 */
package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.util.html.HTMLUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PortPoolTag extends TagSupport {
	private String field;
	private String recmode;

	
	@Override
	public int doEndTag() throws JspException
	{
		try {
			StringBuffer out = new StringBuffer();
			// The pool value is HTML-escaped before it is used as the lookup key and spliced into
			// message keys and links.
			String mode = HTMLUtils.escapeHtmlSpecials((String)pageContext.getAttribute("pool", pageContext.REQUEST_SCOPE));
			PortMode pm = SystemBean.getInstance().getRecorder().getPortPools().get(mode);
			if (pm == null) {
				if (field.equalsIgnoreCase("Next")) {
					out.append("<a href=\"cscm?cmd=");
					out.append("recmode&pool=").append(PortPools.nextAvailableMode(null));
					out.append("\">");
					out.append(SystemBean.getLocalized(pageContext, "general.command.next").trim());
					out.append("</a>");			
				}
				else
					out.append(SystemBean.getLocalized(pageContext, "general.label.noneallocated"));
			}
			else {
				if (field.equalsIgnoreCase("Name"))
					out.append(SystemBean.getLocalized(pageContext, pm.getNameToken()));
				if (field.equalsIgnoreCase("short"))
					out.append(SystemBean.getLocalized(pageContext, pm.getShortNameToken()));
				else if (field.equalsIgnoreCase("Desc"))
					out.append(SystemBean.getLocalized(pageContext, "recmode." + mode + ".desc"));
				else if (field.equalsIgnoreCase("Add")) {
					// The station range returned by getNewStnRange supplies the message keys for
					// the add and delete link text.
					StnRange tmp = pm.getNewStnRange();
					out.append(SystemBean.getLocalized(pageContext, tmp.getAddLink()));
				}
				else if (field.equalsIgnoreCase("Delete")) {
					StnRange tmp = pm.getNewStnRange();
					out.append(SystemBean.getLocalized(pageContext, tmp.getDeleteLink()));
				}
				else if (field.equalsIgnoreCase("Capacity")) {
					out.append(pm.getCapacity());
				}
				else if (field.equalsIgnoreCase("Available")) {
					SystemBean sys = SystemBean.getInstance();
					// Remaining capacity is computed from both the license and this mode.
					out.append(sys.getRecorder().getPortPools().getRemainingCapacity(sys.getLicense(), pm));
				}
				else if (field.equalsIgnoreCase("PrevNext")) {
					String prev = PortPools.prevAvailableMode(mode);
					String next = PortPools.nextAvailableMode(mode);					
					// At either end of the mode sequence the links leave the pools: no previous
					// mode links to the users command and no next mode links to alarms. Otherwise,
					// a next mode x gives cmd=recmode&pool=x.
					if (prev == null)
						prev = "users";
					else
						prev = "recmode&pool=" + prev;
					if (next == null)
						next = "alarms";
					else
						next = "recmode&pool=" + next;
					out.append("<a href=\"cscm?cmd=");
					out.append(prev);
					out.append("\">");
					out.append(SystemBean.getLocalized(pageContext, "general.command.prev").trim());
					out.append("</a>&nbsp;<a href=\"cscm?cmd=");
					out.append(next);
					out.append("\">");
					out.append(SystemBean.getLocalized(pageContext, "general.command.next").trim());
					out.append("</a>");
				}
			}
			pageContext.getOut().print(out);
		} catch (Exception e) {
			// Only the message is passed on; the original exception is not attached as the cause.
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}

	/**
	 * @param name Sets the recmode property.
	 */
	public void setRecmode(String name)
	{
		recmode = name;
	}
	/**
	 * @return Returns the recmode property.
	 */
	public String getRecmode()
	{
		return recmode;
	}

	/**
	 * @param field The field to set.
	 */
	public void setField(String field)
	{
		this.field = field;
	}
}
