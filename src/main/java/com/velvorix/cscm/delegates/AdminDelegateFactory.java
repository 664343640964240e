package com.velvorix.cscm.delegates;

import com.velvorix.utils.delegates.ClosePopupDelegate;
import com.velvorix.utils.delegates.RequestDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Create delegate objects to service the admin and viewer commands of CSCMServlet.
 */
public class AdminDelegateFactory
{
	private static Map<String,Class> map;

	/**
	 * Return a new instance of the delegate for a command, ignoring case. An unknown or empty
	 * command gets the intro (menu) delegate.
	 * @param command to map
	 * @return the delegate object, or null if it cannot be made
	 */
	public static synchronized RequestDelegate getDelegate(String command)
	{
		// Filled on first use; the method lock stops two threads populating at once.
		if (map==null)
			populate();
		// Keys are all lower case, so lowering the command makes lookup case-insensitive; null is
		// looked up as "", which has no entry and falls to IntroDelegate.
		Class c=map.get(command==null ? "" : command.toLowerCase());
		if (c==null)
			c=IntroDelegate.class;
		try
		{
			// A new instance per call, since delegates such as RecModeDelegate keep request state
			// in fields.
			return (RequestDelegate)c.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void populate()
	{
		map=new HashMap<String,Class>();
		map.put("intro",IntroDelegate.class);
		map.put("about",AboutDelegate.class);
		map.put("license",LicenseDelegate.class);
		map.put("viewer",ViewerDelegate.class);
		map.put("vxpop",ViewerPopDelegate.class);
		map.put("users",UsersDelegate.class);
		map.put("cm",SwitchIfDelegate.class);
		map.put("recmode",RecModeDelegate.class);
		map.put("alarms",AlarmsDelegate.class);
		map.put("audit",AuditDelegate.class);
		map.put("statuscscm",ServerStatusDelegate.class);
		map.put("statussoftphones",SoftPhonesDelegate.class);
		map.put("state",StateDelegate.class);
		map.put("usage",UsageDelegate.class);
		// the system settings groups, one page each
		map.put("calls",SettingsDelegate.class);
		map.put("mtce",SettingsDelegate.class);
		map.put("mail",SettingsDelegate.class);
		map.put("flags",SettingsDelegate.class);
		map.put("satellite",SettingsDelegate.class);
		// a popup form posted with editmode=Cancel just closes
		map.put("editdone",ClosePopupDelegate.class);
	}
}
