/*
 * Drives the admin servlet as the full administrator through the Browser from RunningApp.admin.
 * The tests cover users, switch and recording-mode ranges, settings groups, and the status, alarm
 * and audit pages. Each check reads page text, the model, or counts fetched through
 * CSCMQueryHelper. Forms that delete or clear send the token scraped by token() from the page just
 * loaded. Audit and alarm rows are written asynchronously, so waitFor polls dbLong until a count
 * is above zero.
 */
package com.velvorix.cscm.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The admin pages as the full administrator uses them: each job once on good input and once with
 * a mistake the code checks, the result read off the page or the database.
 */
public class AdminPagesTest
{
	private static final String CSCM = "/servlet/cscm";

	@Test
	public void users() throws Exception
	{
		Browser b = RunningApp.admin();
		// Adds user i8pat with role 3 and replay stations 4100-4199; the next add under the same
		// name must be refused as a duplicate.
		assertTrue(b.post(CSCM, "cmd", "users", "editmode", "add", "name", "i8pat", "role", "3", "comment", "desk",
			"mayreplay", "4100-4199", "export", "Yes").contains("Done."));
		assertTrue(b.post(CSCM, "cmd", "users", "editmode", "add", "name", "i8pat", "role", "3").contains("A user of this name already exists."));
		// Changes the role to 2 and narrows the range to 4100-4149; the checks at 578 and 580
		// depend on these values.
		assertTrue(b.post(CSCM, "cmd", "users", "editmode", "set", "name", "i8pat", "role", "2", "comment", "supervisor",
			"mayreplay", "4100-4149").contains("Done."));
		// until the new user changes the empty password, every page is the password page
		Browser pat = new Browser();
		// A new user has an empty password, so signing in with an empty password leads straight to
		// the password page.
		assertTrue(pat.post(CSCM, "cmd", "login", "username", "i8pat", "epassword", "").contains("<h2>Change password</h2>"));
		assertTrue(pat.get(CSCM + "?cmd=users").contains("<h2>Change password</h2>"));
		// Changing from the empty password to i8pw clears the forced change, so the users page
		// then opens normally.
		pat.post(CSCM, "cmd", "chgpass", "eold", "", "enew", "i8pw");
		assertTrue(pat.get(CSCM + "?cmd=users").contains("<h2>Users</h2>"));
		// a list whose ranges overlap is refused, and the new role with it
		assertTrue(b.post(CSCM, "cmd", "users", "editmode", "set", "name", "i8pat", "role", "1", "comment", "supervisor",
			"mayreplay", "4100-4149, 4120").contains("The list of stations is not valid."));
		// The role is still 2, which shows that the refused edit changed nothing in the user
		// record.
		assertEquals(2, SystemBean.getInstance().getUsers().get("i8pat").getRole());
		String list = b.get(CSCM + "?cmd=users");
		assertTrue(list.contains("supervisor") && list.contains("4100-4149"));
		// a local administrator may not turn local accounts off
		assertTrue(b.post(CSCM, "cmd", "users", "settings", "users", "name", "users.allowlocalaccounts", "editmode", "set")
			.contains("Local accounts cannot be turned off"));
		// The users page is loaded first so the delete carries its current token; b.page then
		// holds this response, and its token is used for the next delete.
		assertTrue(b.post(CSCM, "cmd", "users", "editmode", "delete", "userrec", "admin", "token", token(b.get(CSCM + "?cmd=users")))
			.contains("The last full administrator cannot be removed"));
		// After the delete succeeds, the returned list no longer contains the name.
		assertFalse(b.post(CSCM, "cmd", "users", "editmode", "delete", "userrec", "i8pat", "token", token(b.page)).contains("i8pat"));
	}

	@Test
	public void switchAndRecordingModeRanges() throws Exception
	{
		Browser b = RunningApp.admin();
		// The switch range 76500-76509 holds 10 soft phones, and the on-demand range 76500-76501
		// at 595 lies inside it.
		assertTrue(b.post(CSCM, "cmd", "cm", "editmode", "add", "stnrangetype", "SoftPhoneStnRange", "oldname", "", "advanced", "no",
			"base", "76500", "top", "76509", "comment", "i8switch").contains("Done."));
		assertTrue(b.post(CSCM, "cmd", "recmode", "pool", "ondemand", "editmode", "add", "stnrangetype", "RecPoolStnRange", "oldname", "",
			"advanced", "no", "base", "76500", "top", "76501", "comment", "i8desk").contains("Done."));
		assertTrue(b.get(CSCM + "?cmd=recmode&pool=ondemand").contains("i8desk"));
		// the switch keeps the soft phones a mode uses
		String page = b.post(CSCM, "cmd", "cm", "editmode", "delete", "range", "76500-76509", "token", token(b.get(CSCM + "?cmd=cm")));
		// While the mode still uses part of the range, the delete is refused with an error naming
		// 76500-76509.
		assertTrue(page.contains("class=\"errormessage\"") && page.contains(">76500-76509<"));

		assertTrue(b.get(CSCM + "?cmd=state").contains("<td>On demand</td>"));

		// The mode range is removed first, so the switch range can then be deleted.
		b.post(CSCM, "cmd", "recmode", "pool", "ondemand", "editmode", "delete", "range", "76500-76501", "token", token(b.get(CSCM + "?cmd=recmode&pool=ondemand")));
		assertFalse(b.post(CSCM, "cmd", "cm", "editmode", "delete", "range", "76500-76509", "token", token(b.get(CSCM + "?cmd=cm"))).contains("76500"));
		// the usage report counts the peak of the month, deleted ranges included
		assertTrue(waitFor("select count(*) from confighistory where cfgtype='d' and base=76500 and size=10"));
		// The confighistory row waited for above has base 76500 and size 10, matching the deleted
		// 76500-76509 range, so the month's peak still shows On demand.
		assertTrue(b.get(CSCM + "?cmd=usage").contains("<td>On demand</td>"));
	}

	@Test
	public void settingsGroups() throws Exception
	{
		Browser b = RunningApp.admin();
		// Each group page must render its heading and must not contain "???".
		for (String group : new String[] { "mtce", "mail", "flags", "satellite" })
			assertTrue(b.get(CSCM + "?cmd=" + group).contains("</h2>") && !b.page.contains("???"));
		// A value of 0 is below the allowed range of 1 to 1200 and is refused; 61 is accepted,
		// shown on the page and recorded in confighistory.
		assertTrue(b.post(CSCM, "cmd", "calls", "settings", "calls", "name", "calls.purgemonths", "editmode", "set",
			"setting_calls_purgemonths", "0").contains("Enter a whole number from 1 to 1200."));
		assertTrue(b.post(CSCM, "cmd", "calls", "settings", "calls", "name", "calls.purgemonths", "editmode", "set",
			"setting_calls_purgemonths", "61").contains("Done."));
		assertTrue(b.get(CSCM + "?cmd=calls").contains("<td>61</td>"));
		assertTrue(waitFor("select count(*) from confighistory where cfgtype='c' and details like 'calls.purgemonths:%''61'''"));
		// Sets the value to 60 after the test.
		b.post(CSCM, "cmd", "calls", "settings", "calls", "name", "calls.purgemonths", "editmode", "set", "setting_calls_purgemonths", "60");
	}

	@Test
	public void statusAlarmsAndAudit() throws Exception
	{
		Browser b = RunningApp.admin();
		assertTrue(b.get(CSCM + "?cmd=statuscscm&command=eject").contains("Calls stored"));

		// param2 i8alarms lets the queries find this one alarm.
		Alarms.generateAlarm("alarms.softphone.userreset", Alarms.WARNING_LEVEL, "i8", "i8alarms");
		assertTrue(waitFor("select count(*) from alarms where param2='i8alarms'"));
		// Clearing without an id selects nothing, and the page says so.
		assertTrue(b.post(CSCM, "cmd", "alarms", "editmode", "clear", "token", token(b.get(CSCM + "?cmd=alarms")))
			.contains("Nothing is selected."));
		b.post(CSCM, "cmd", "alarms", "editmode", "clear", "id", Long.toString(dbLong("select alarmid from alarms where param2='i8alarms'")),
			"token", token(b.page));
		assertEquals(0, dbLong("select count(*) from alarms where param2='i8alarms' and not acknowledged"));

		assertTrue(b.get(CSCM + "?cmd=audit").contains("Sign in"));
		// A start date whose month is not a number is refused with its own text quoted in the
		// message.
		assertTrue(b.post(CSCM, "cmd", "audit", "audit_sdate", "1x/01/2026", "audit_stime", "00:00", "audit_edate", "02/01/2026",
			"audit_etime", "00:00").contains("The date 1x/01/2026 is not valid."));
	}

	private static String token(String page)
	{
		// Takes the value of the first hidden input named token; the test fails if the page has
		// none.
		Matcher m = Pattern.compile("name=\"token\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	/** The database writes audit rows and alarms on a queue of their own: wait for the row. */
	private static boolean waitFor(String countSql) throws Exception
	{
		// Tries up to 50 times with 200 ms between tries, about 10 seconds in all, then checks
		// once more for the result.
		for (int i = 0; i < 50 && dbLong(countSql) == 0; i++)
			Thread.sleep(200);
		return dbLong(countSql) > 0;
	}

	private static long dbLong(String sql) throws Exception
	{
		QueryHelper qh = new CSCMQueryHelper();
		try {
			ResultSet rs = qh.executeQuery(sql);
			// Returns -1 when the query returns no row; a count query always returns one row.
			return rs.next() ? rs.getLong(1) : -1;
		} finally {
			qh.close();
		}
	}
}
