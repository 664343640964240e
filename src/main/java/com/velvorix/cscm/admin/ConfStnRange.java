/*
 * Station range that adds two boolean recording settings, trigger on alert and record to
 * disconnect, to those of its parent range. The getters read them back from the inherited settings
 * collection. isAdvanced and getDetail then flag and describe any non-default choice on top of the
 * parent's result.
 */
package com.velvorix.cscm.admin;

import javax.servlet.http.HttpServletRequest;

public class ConfStnRange extends StnBulkStnRange {
	public final static String TRIGGERONALERT = "triggeronalert"; // true to trigger on alert, false to also trigger on connect
	public final static String TOGRAVE = "tograve"; // true to also record to disconnect
    
	public ConfStnRange() {
		super();
		
        // These defaults, alert triggering on and disconnect recording off, are what isAdvanced
        // treats as normal.
        settings.add(new SettingBoolean(getSettingKey(TRIGGERONALERT),true));
        settings.add(new SettingBoolean(getSettingKey(TOGRAVE),false));
	}
	
	public boolean isTriggerOnAlert() {
		return ((SettingBoolean)settings.get(TRIGGERONALERT)).isSet();
	}
	
	public boolean isToGrave() {
		return ((SettingBoolean)settings.get(TOGRAVE)).isSet();
	}
	
	// advanced if either setting differs from its default
	@Override
	public boolean isAdvanced() {
		// Clearing trigger on alert alone is enough to make the range advanced.
		return (!isTriggerOnAlert())||(isToGrave())||super.isAdvanced();
	}
	
	@Override
	public String getDetail(HttpServletRequest request) {
	  StringBuffer sb = new StringBuffer();
	  sb.append(super.getDetail(request));
	  // Each non-default setting adds one localized line, ending in a break, after the parent's
	  // text.
	  if (!isTriggerOnAlert()) {
		sb.append(SystemBean.getLocalized(request,"stnrange.onconn.detail"));
		sb.append("<br>");
	  }
	  if (isToGrave()) {
		sb.append(SystemBean.getLocalized(request,"stnrange.todisconn.detail"));
		sb.append("<br>");
	  }
	  return sb.toString();
	}

	@Override
	public String getBaseLabel() {return "stnrange.label.addressbase";}

	@Override
	public String getTopLabel() {return "stnrange.label.addresstop";}
	
	@Override
	public String getStationLabel() {return "addresses";}

	@Override
	public String getAddLink() {return "addresses.command.add";}

	@Override
	public String getDeleteLink() {return "addresses.command.delete";}
}
