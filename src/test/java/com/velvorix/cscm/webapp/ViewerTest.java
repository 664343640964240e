package com.velvorix.cscm.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.DatabaseHelper;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.vx2.resources.ServerResources;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer as a replay user with may-replay stations 1000-1099 uses it, through the shipped
 * layout: searches by date range, duration and owner, sees only the calls of its stations, and
 * keeps ticked calls in a call set.
 */
public class ViewerTest
{
	/**
	 * Call numbers are BASE + n; search subtracts BASE to give back n.
	 */
	private static final long BASE = 9900000100L;
	private static final String USER = "vxviewer";
	private static Browser user;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Role 3, with stations 1000-1099 as the only ones the user may replay.
		RunningApp.admin().post("/servlet/cscm", "cmd", "users", "editmode", "add", "name", USER, "role", "3",
			"comment", "", "mayreplay", "1000-1099");
		// n, day of January 2020, hour, minute, seconds, owners
		call(1, 1, 10, 0, 90, "1011");  // before the range
		call(2, 2, 10, 0, 90, "1012");
		call(3, 3, 23, 30, 30, "1023"); // too short for the duration filter
		call(4, 3, 23, 30, 90, "10050"); // not the user's station
		call(5, 4, 0, 0, 90, "1015");   // after the end day
		// Starts on 3 January and ends at 0:00 on the 4th: it is in the range by its start, and
		// exactly at the 60 s edge.
		call(6, 3, 23, 59, 60, "1036");
		call(7, 2, 12, 0, 90, "2001");  // not the user's station
		call(8, 10, 9, 0, 60, "1017", "1018"); // recorded on two stations
		user = new Browser();
		// The new user signs in first with an empty password and must then set one.
		user.post("/servlet/cscm", "cmd", "login", "username", USER, "epassword", "");
		user.post("/servlet/cscm", "cmd", "chgpass", "eold", "", "enew", "vxviewerpw");
	}

	private static void call(int n, int day, int hour, int minute, int seconds, String... owners)
	{
		Recording r = Recording.getNewRec(BASE + n);
		r.setStartTime(date(day, hour, minute, 0).getTime());
		// The end is the start plus the seconds; for example, 23:30 plus 90 s is 23:31:30.
		r.setEndTime(date(day, hour, minute, seconds).getTime());
		r.setRecordingType("stnbulk");
		for (String owner : owners)
			r.addOwner(owner);
		// Exactly one row is expected for each call.
		assertEquals(1, new DatabaseHelper().insertCall(r, true));
	}

	private static Calendar date(int day, int hour, int minute, int second)
	{
		Calendar c = Calendar.getInstance();
		// clear() zeroes the fields set() leaves alone, milliseconds included, so times are exact
		// to the second in the local zone.
		c.clear();
		c.set(2020, Calendar.JANUARY, day, hour, minute, second);
		return c;
	}

	private static String day(int day)
	{
		// Dates are written in the server's short date format, so the search form reads them.
		return new SimpleDateFormat(ServerResources.getMessage("general.indate.short")).format(date(day, 0, 0, 0).getTime());
	}

	/** The numbers of the calls the result shows, in its order. */
	private static List<Integer> search(String... params) throws Exception
	{
		List<String> form = new ArrayList<String>(Arrays.asList("cmd", "viewer"));
		form.addAll(Arrays.asList(params));
		// Each listed call has a checkbox named inum_ followed by its call number.
		Matcher m = Pattern.compile("type=\"checkbox\" name=\"inum_(\\d+)\"").matcher(user.post("/servlet/cscm", form.toArray(new String[0])));
		List<Integer> calls = new ArrayList<Integer>();
		while (m.find())
			calls.add((int) (Long.parseLong(m.group(1)) - BASE));
		return calls;
	}

	@Test
	public void searchWithFiltersAndRights() throws Exception
	{
		// the end day is included whole; a duration of at least 1:00 includes 60 s
		assertEquals(Arrays.asList(2, 6), search("editmode", "newsearch", "startedat_sdate", day(2), "startedat_edate", day(3),
			"duration_op", "5", "duration_val", "1:00"));
		// equals, starts with, ends with, contains
		String[][] owner = { { "1", "1023" }, { "6", "10" }, { "7", "2" }, { "8", "3" } };
		// For days 2-3: "starts with 10" leaves out call 4 (10050), which is not the user's; "ends
		// with 2" matches 1012; "contains 3" matches 1023 and 1036.
		List<?>[] found = { Arrays.asList(3), Arrays.asList(2, 3, 6), Arrays.asList(2), Arrays.asList(3, 6) };
		for (int i = 0; i < owner.length; i++)
			assertEquals(found[i], search("editmode", "newsearch", "startedat_sdate", day(2), "startedat_edate", day(3),
				"owner_op", owner[i][0], "owner_val", owner[i][1]));
		// An unreadable start date gives an error on the page instead of results.
		search("editmode", "newsearch", "startedat_sdate", "2.1.x");
		assertTrue(user.page.contains("The date 2.1.x is not valid"));
		// the drill-down query fails for a call with two owners; the page still shows
		search("under_owner", Long.toString(BASE + 8));
		assertTrue(user.page.contains("No calls match the search."));
	}

	@Test
	public void callSets() throws Exception
	{
		assertEquals(Arrays.asList(2, 3, 6), search("editmode", "newsearch", "startedat_sdate", day(2), "startedat_edate", day(3)));
		// Ticking calls 2 and 3 under a new name makes the call set.
		search("editmode", "redraw", "inum_" + (BASE + 2), "on", "inum_" + (BASE + 3), "on", "ncallset", "vxviewer set");
		String id = callsetId();
		// ecallset adds call 6 to the existing set, named by its id.
		search("editmode", "redraw", "inum_" + (BASE + 6), "on", "ecallset", id);
		assertEquals(Arrays.asList(2, 3, 6), search("editmode", "newsearch", "inum_id", id, "inum_del", "false"));
		// delfromcallset removes the ticked call 3 from the set.
		assertEquals(Arrays.asList(2, 6), search("editmode", "newsearch", "inum_id", id, "inum_del", "false",
			"delfromcallset", "true", "inum_" + (BASE + 3), "on"));
		// With inum_del true the set itself goes, so its name is gone from callsets.
		search("editmode", "newsearch", "inum_id", id, "inum_del", "true");
		assertEquals(null, callsetId());
	}

	private static String callsetId() throws Exception
	{
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("select callsetid from callsets where callsetname=?");
			qh.setString(1, "vxviewer set");
			ResultSet rs = qh.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			qh.close();
		}
	}
}
