/*
 * Renders an alarm level number as an HTML div whose CSS class and visible text both come from
 * Alarms for that level.
 */
package com.velvorix.cscm.layout;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.utils.layout.BaseFormatter;

import javax.servlet.jsp.PageContext;

public class AlarmLevelFormatter extends BaseFormatter {
	
	public AlarmLevelFormatter(PageContext pc) {
		super(pc);
	}
	
	public String format(long l) {
		return "<div class=\"" + Alarms.getFormatForLevel(l) + "\">" + Alarms.LocalizedLevel(pc, (int) l) + "</div>";
	}
}
