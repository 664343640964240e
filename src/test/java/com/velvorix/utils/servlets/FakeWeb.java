package com.velvorix.utils.servlets;

import com.velvorix.testing.RunningApp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A browser session for driving servlets and delegates in tests: one session, and per request
 * the parameters sent and the page forwarded to. Also a replay user of the running app.
 */
public class FakeWeb
{
	public static final String USER = "vxtestuser";

	private final Map<String, Object> sessionAttrs = new HashMap<String, Object>();
	/**
	 * Only the attribute calls and getId are served. Every other method gives null, hashCode and
	 * equals included, and the proxy turns that null into a NullPointerException wherever the
	 * method returns a primitive.
	 */
	public final HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
		switch (m.getName()) {
			case "getAttribute": return sessionAttrs.get(a[0]);
			case "setAttribute": sessionAttrs.put((String) a[0], a[1]); return null;
			case "removeAttribute": sessionAttrs.remove(a[0]); return null;
			case "getId": return "fake";
			default: return null;
		}
	});

	/**
	 * These are replaced by each request(). The handlers read the fields when called, so an
	 * earlier request sees the parameters, and sets the forward, of the latest one.
	 */
	public Map<String, String> params;
	public String forwardedTo;
	public int status = 200;

	/**
	 * A request with the given name/value pairs as its parameters.
	 */
	public HttpServletRequest request(String... nameValues)
	{
		params = new HashMap<String, String>();
		// Names and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
		// repeated name keeps its last value.
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		forwardedTo = null;
		final Map<String, Object> attrs = new HashMap<String, Object>();
		return proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
				case "getMethod": return "GET";
				case "getSession": return session;
				case "getParameter": return params.get(a[0]);
				// There is at most one value per name, as the map holds only one.
				case "getParameterValues": return params.containsKey(a[0]) ? new String[] { params.get(a[0]) } : null;
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getParameterMap": return params;
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": attrs.put((String) a[0], a[1]); return null;
				case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.UK));
				case "getRequestDispatcher":
					// Any call on the dispatcher, forward or include, records the path that was
					// asked for.
					return proxy(RequestDispatcher.class, (p2, m2, a2) -> { forwardedTo = (String) a[0]; return null; });
				default: return null;
			}
		});
	}

	public HttpServletResponse response()
	{
		return proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName()) {
				case "isCommitted": return false;
				// Both calls set status; it starts at 200 and is not reset between responses.
				case "sendError": case "setStatus": status = (Integer) a[0]; return null;
				default: return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> c, InvocationHandler h)
	{
		return (T) Proxy.newProxyInstance(FakeWeb.class.getClassLoader(), new Class[] { c }, h);
	}

	/**
	 * The running app, with the replay user (may replay stations 1000-1099) added on the users
	 * page by the administrator.
	 */
	public static void setUpDatabase() throws Exception
	{
		RunningApp.admin().post("/servlet/cscm", "cmd", "users", "editmode", "add", "name", USER, "role", "3",
			"comment", "", "mayreplay", "1000-1099");
	}
}
