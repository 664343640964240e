/*
 * Starts the running app and checks the schema's stored version and the user list. Then it signs
 * in as administrator and walks the first sign-in pages, the menu, sign-out, and a wrong and then
 * a right password.
 */
package com.velvorix.cscm.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * The start: the web app's listener starts the service against an empty database; the first
 * sign-in makes the administrator, asks for a password and holds the menu behind the licence
 * until the trial makes it valid.
 */
public class StartTest
{
	@Test
	public void serviceStartsAndMakesTheSchema() throws Exception
	{
		RunningApp.start();
		QueryHelper qh = new CSCMQueryHelper();
		try {
			// The schema's version is read from the settings table, so a schema that records any
			// version other than 30 fails here.
			ResultSet rs = qh.executeQuery("select value from settings where settingkey='database.version'");
			assertTrue(rs.next());
			assertEquals("30", rs.getString(1));
		} finally {
			qh.close();
		}
		assertTrue(SystemBean.getInstance().getUsers() != null);
	}

	@Test
	public void signInAndTheTrialLicence() throws Exception
	{
		Browser b = RunningApp.admin();
		// firstSignIn holds the first sign-in's pages in order: the password change, the licence
		// page with no licence set, then the page naming the enterprise server.
		assertTrue(RunningApp.firstSignIn[0].contains("Change password"));
		assertTrue(RunningApp.firstSignIn[1].contains("<h2>Licence</h2>"));
		assertTrue(RunningApp.firstSignIn[1].contains("(not set)"));
		assertTrue(RunningApp.firstSignIn[2].contains("Enterprise server"));
		assertTrue(SystemBean.getInstance().getLicense().isValid());

		assertTrue(b.get("/servlet/cscm?cmd=intro").contains("Choose a page from the menu"));
		assertTrue(b.get("/servlet/cscm?cmd=about").contains("800000"));
		// After logout, and again on a later menu request, the sign-in form with its epassword
		// field comes back.
		assertTrue(b.get("/servlet/cscm?cmd=logout").contains("name=\"epassword\""));
		assertTrue(b.get("/servlet/cscm?cmd=intro").contains("name=\"epassword\""));
		assertTrue(b.post("/servlet/cscm", "cmd", "login", "username", RunningApp.ADMIN, "epassword", "wrong").contains("Sign-in failed"));
		assertTrue(b.post("/servlet/cscm", "cmd", "login", "username", RunningApp.ADMIN, "epassword", RunningApp.ADMIN_PASSWORD).contains("Choose a page from the menu"));
	}
}
