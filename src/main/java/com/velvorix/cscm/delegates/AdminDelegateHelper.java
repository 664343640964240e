package com.velvorix.cscm.delegates;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper functions shared by the admin delegates.
 */
public class AdminDelegateHelper
{
	/** request parameter an entry form sets (through its submitmore() script) to stay open */
	public static final String RP_MORE = "more";

	/**
	 * True when the entry form asked to stay open for another entry ("enter and stay open")
	 * rather than close after this one.
	 */
	public static boolean andTheresMore(HttpServletRequest req)
	{
		// Any other value, or no parameter at all, means close after this entry.
		return "true".equalsIgnoreCase(req.getParameter(RP_MORE));
	}
}
