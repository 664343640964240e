package com.velvorix.cscm.recording;

import static com.velvorix.testing.RunningApp.pbx;
import static com.velvorix.testing.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Switch;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.standin.SwitchStandIn;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The DMCC client against the switch stand-in: the application session through CMAPIServer,
 * the soft phones of a recording mode's ranges registering, moving and resetting, and the one
 * active session failing over between two switches (it runs after the other soft-phone tests:
 * the fail-over re-registers every phone).
 */
public class SoftPhoneSessionTest
{
	private static SoftPhone phone(String n)
	{
		return SystemBean.getInstance().getRecorder().getSoftphones().getSoftPhone(n);
	}

	@Test
	public void sessionNeedsTheSwitchCredentials() throws Exception
	{
		RunningApp.start();
		CMAPIServer good = new CMAPIServer("127.0.0.1", "cscm", "standin");
		CMAPIServer bad = new CMAPIServer("127.0.0.1", "cscm", "wrong");
		try {
			assertTrue(good.isConnected());
			assertFalse(bad.isConnected());
		} finally {
			good.shutdown();
			bad.shutdown();
		}
	}

	@Test
	public void softPhonesRegisterMoveAndReset() throws Exception
	{
		Browser b = RunningApp.admin();
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "ondemand", "editmode", "add", "base", "3040", "top", "3041");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3041 g729A") && phone("3040").getState() == SoftPhone.IDLE));

		b.post("/servlet/cscm", "cmd", "recmode", "pool", "ondemand", "editmode", "set", "oldname", "3040-3041", "base", "3042");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3042") && !pbx("phones").contains("phone 3040")));
		assertEquals(null, phone("3041"));

		// a reset without the page's token, as from a link on another site, resets nothing
		b.post("/servlet/cscm", "cmd", "statussoftphones", "resetstn", "3042");
		assertTrue(phone("3042").getState() != SoftPhone.ERROR);
		Matcher link = Pattern.compile("resetstn=3042&token=([^\"]*)").matcher(b.get("/servlet/cscm?cmd=statussoftphones"));
		assertTrue(link.find());
		b.post("/servlet/cscm", "cmd", "statussoftphones", "resetstn", "3042", "token", link.group(1));
		assertEquals(SoftPhone.ERROR, phone("3042").getState());
		assertTrue(waitFor(20, () -> phone("3042").getState() == SoftPhone.IDLE));

		// an extension the switch has no IP station for is refused
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "ondemand", "editmode", "add", "base", "3150");
		assertTrue(waitFor(10, () -> phone("3150").getState() == SoftPhone.ERROR));
		assertFalse(pbx("phones").contains("phone 3150"));
	}

	@Test
	public void oneActiveSessionFailsOverAndBack() throws Exception
	{
		RunningApp.admin();
		assertTrue(waitFor(20, () -> pbx("phones").contains("phone 3099")));
		Setting servers = SystemBean.getInstance().getSysSwitch().getSettings().get(Switch.CMAPI_SERVER);
		SwitchStandIn second = SwitchStandIn.start("dmcc=127.0.0.2:4721", "user=cscm", "password=standin", "switch=standin", "node=2");
		try {
			servers.setRawValue("127.0.0.1;127.0.0.2", null);
			assertTrue(waitFor(30, () -> second.dmcc.sessions().size() == 1));
			assertEquals(null, second.model.station("3099").phone);

			RunningApp.pbx.stop();
			assertTrue(waitFor(20, () -> second.model.station("3099").phone != null));

			// the first switch comes back; the soft phones return to it when the second stops
			RunningApp.pbx = SwitchStandIn.start("dmcc=127.0.0.1:4721", "user=cscm", "password=standin", "switch=standin");
			assertTrue(waitFor(40, () -> RunningApp.pbx.dmcc.sessions().size() == 1));
			second.stop();
			assertTrue(waitFor(20, () -> pbx("phones").contains("phone 3099")));
		} finally {
			servers.setRawValue("127.0.0.1", null);
			second.stop();
		}
	}
}
