/*
 * Checks the rules UserRec applies to a user entry, where errmsg() gives the error key of the
 * first broken rule or null when all pass, and then drives UsersDelegate with a session whose role
 * is restricted administrator. That part checks that adding a user with role 1 is refused and that
 * the listing such a session gets holds only replay users.
 */
package com.velvorix.cscm.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.UserRec;
import com.velvorix.utils.servlets.FakeWeb;
import com.velvorix.utils.session.SessionState;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The rules a user entry must meet, and what a restricted administrator may do on the users page.
 */
public class UsersRulesTest
{
	@Test
	public void entryRulesAndTheRestrictedAdministrator() throws Exception
	{
		FakeWeb.setUpDatabase();
		FakeWeb web = new FakeWeb();
		HttpServletRequest req = web.request();
		assertEquals("err.user.noname", new UserRec(req, "", "", 3, "", false, true, "t").errmsg());
		assertEquals("err.user.invalidchars", new UserRec(req, "i8&x", "", 3, "", false, true, "t").errmsg());
		// A station list whose top lies below its base gives the same key as a station range page.
		assertEquals("err.stnrange.toplessthanbase", new UserRec(req, "i8x", "", 3, "2000-1999", false, true, "t").errmsg());
		assertEquals("err.alphas.invalidchar", new UserRec(req, "i8x", "", 3, "desk-a", false, true, "t").errmsg());
		// A list may mix a range and an alphanumeric name, separated by a comma; "desk-a" above
		// fails as a name because of its hyphen.
		assertNull(new UserRec(req, "i8x", "", 3, "2000-2099, desk7", false, true, "t").errmsg());

		// a restricted administrator may not give a role other than replay user, nor see administrators
		SessionState ss = new SessionState();
		ss.setRole(UserRec.ROLE_RESTRICTED);
		ss.setUsername("i8restricted");
		// doRequest answers false for the refused add.
		assertFalse(new UsersDelegate().doRequest(web.request("editmode", "add", "name", "i8x", "role", "1"), web.response(), ss));
		// A request with no parameters only lists users, filling the session's row set.
		new UsersDelegate().doRequest(web.request(), web.response(), ss);
		// At least one row must come back, or the loop below would check nothing.
		assertTrue(ss.getCrs().getRows() > 0);
		for (int i = 0; i < ss.getCrs().getRows(); i++)
			assertEquals(UserRec.getRoleName(req, UserRec.ROLE_REPLAY), ss.getCrs().getRow(i).getColumn("role").toString());
	}
}
