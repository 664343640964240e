package com.velvorix.cscm.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.testing.RunningApp;
import com.velvorix.utils.delegates.RequestDelegate;
import com.velvorix.utils.servlets.FakeWeb;
import com.velvorix.utils.session.SessionState;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The station range rules of the switch and of the recording modes, through their delegates:
 * what a new or changed range may not do, and the message each refusal gives.
 */
public class StnRangeRulesTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own FakeWeb and session.
	 */
	private final FakeWeb web = new FakeWeb();
	private final SessionState ss = new SessionState();
	private HttpServletRequest req;

	{
		ss.setUsername("i8rules");
	}

	/**
	 * The app is started once for both tests. Each test deletes the ranges it adds, so neither
	 * depends on the other running first.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		RunningApp.admin();
	}

	@Test
	public void switchRanges() throws Exception
	{
		assertNull(add("cm", "76600", "76609"));
		assertEquals("err.stnrange.overlaps", add("cm", "76605", "76615"));
		assertEquals("err.stnrange.exceedslicensed", add("cm", "80000", "89999"));
		// field errors are shown next to the field
		add("cm", "76700", "76650");
		// Such errors land in err.top or err.base as localized text, not in errmsg.
		assertEquals(SystemBean.getLocalized("err.stnrange.toplessthanbase"), req.getAttribute("err.top"));
		// The base has four digits and the top has five.
		add("cm", "7670", "76700");
		assertEquals(SystemBean.getLocalized("err.stnrange.inconsistentlength"), req.getAttribute("err.top"));
		add("cm", "x", "");
		assertEquals(SystemBean.getLocalized("err.entry.positiveint"), req.getAttribute("err.base"));
		assertNull(run("cm", "editmode", "delete", "range", "76600-76609", "token", token()));
	}

	@Test
	public void recordingModeRanges() throws Exception
	{
		// This switch range supplies the stations that the recording modes below take.
		add("cm", "76610", "76619");
		assertNull(add("ondemand", "76610", "76611"));
		assertEquals("err.stnrange.overlaps", add("ondemand", "76611", "76612"));
		assertEquals("err.stnrange.someassigned", add("meeting", "76611", ""));
		assertEquals("err.stnrange.notenoughonswitch", add("ondemand", "76690", ""));
		// the trial licence has no monitoring channels
		assertEquals("err.stnrange.chancountexceeded", add("monitor", "76612", ""));
		// a station recorded by service observing is recorded by one mode, and is no soft phone
		assertNull(add("stnbulk", "76650", ""));
		assertEquals("err.stnrange.beingrecorded", add("stnexec", "76650", ""));
		assertEquals("err.stnrange.beingrecorded", add("cm", "76650", ""));
		// the switch range may not drop soft phones a mode uses
		assertEquals("err.stnrange.someassigned", run("cm", "editmode", "set", "oldname", "76610-76619", "base", "76612", "top", "76619",
			"comment", "", "advanced", "no"));

		// The modes release their stations first, because the switch range cannot be deleted while
		// a mode still uses them.
		run("recmode", "pool", "stnbulk", "editmode", "delete", "range", "76650", "token", token());
		run("recmode", "pool", "ondemand", "editmode", "delete", "range", "76610-76611", "token", token());
		assertNull(run("cm", "editmode", "delete", "range", "76610-76619", "token", token()));
	}

	/** Adds a range to the switch ("cm") or to a recording mode; returns the error shown. */
	private String add(String pool, String base, String top) throws Exception
	{
		// An empty top gives a one-station range, as the later delete of range 76650 shows.
		String[] p = { "editmode", "add", "base", base, "top", top, "comment", "", "advanced", "no" };
		if (pool.equals("cm"))
			return run("cm", p);
		// The pool pair goes in front, so q is p with two more slots.
		String[] q = new String[p.length + 2];
		q[0] = "pool";
		q[1] = pool;
		System.arraycopy(p, 0, q, 2, p.length);
		return run("recmode", q);
	}

	/**
	 * Any cmd other than "cm" goes to RecModeDelegate. req is kept so field errors can be read
	 * afterwards. The result is null when the request was accepted.
	 */
	private String run(String cmd, String... nameValues) throws Exception
	{
		req = web.request(nameValues);
		RequestDelegate d = cmd.equals("cm") ? new SwitchIfDelegate() : new RecModeDelegate();
		d.doRequest(req, web.response(), ss);
		return (String) req.getAttribute("errmsg");
	}

	private String token()
	{
		return (String) web.session.getAttribute("token");
	}
}
