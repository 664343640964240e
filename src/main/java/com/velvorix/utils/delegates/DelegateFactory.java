package com.velvorix.utils.delegates;

import java.util.HashMap;
import java.util.Map;

/**
 * Create delegate objects to service request commands. This uses the value of the
 * request command to decide which object to return.
 */
public class DelegateFactory
{
	// standard tokens
	public static final String REQUEST_COMMAND="cmd";
	// standard commands
	public static final String COMMAND_LICENSETERMSPAGE="licenseterms";
	public static final String COMMAND_LOGINPAGE="loginpage";
	public static final String COMMAND_LOGIN="login";
	public static final String COMMAND_PASSPAGE="chgpasspage";
	public static final String COMMAND_CHANGEPASS="chgpass";
	public static final String COMMAND_LOGOUT="logout";
	public static final String COMMAND_CLOSEPOPUP="closepopup";

	/**
	 * Built lazily by populate on first use; access is guarded by the synchronized getDelegate.
	 */
	private static Map<String,Class> map;

	/**
	 * Return an instance of the appropriate delegate.
	 * @param command to map
	 * @return the appropriate delegate object, or null if not found
	 */
	public static synchronized RequestDelegate getDelegate(String command)
	{
		if (map==null)
			populate();
		try
		{
			// A new delegate is made on each call; an unknown or null command hits a null map
			// entry and returns null.
			return (RequestDelegate)map.get(command).newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void populate()
	{
		map=new HashMap<String,Class>();
		map.put(COMMAND_LICENSETERMSPAGE,LicenseTermsDelegate.class);
		map.put(COMMAND_LOGINPAGE,LoginpageDelegate.class);
		map.put(COMMAND_LOGIN,LoginDelegate.class);
		map.put(COMMAND_PASSPAGE,PasswordpageDelegate.class);
		map.put(COMMAND_CHANGEPASS,ChangepassDelegate.class);
		map.put(COMMAND_CLOSEPOPUP,ClosePopupDelegate.class);
		map.put(COMMAND_LOGOUT,LogoutDelegate.class);
	}
}
