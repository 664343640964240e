package com.velvorix.vx2.layout;

import static org.junit.Assert.assertEquals;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.delegates.ViewerDelegate;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.servlets.FakeWeb;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.resources.ServerResources;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A date range and a duration filter, through ViewerDelegate's search and CSCMHelper's query,
 * select the calls inside both and inside the user's rights.
 */
public class FilterSettingTest
{
	private static final long BASE = 9900000000L;

	@BeforeClass
	public static void setUp() throws Exception
	{
		FakeWeb.setUpDatabase();
		QueryHelper qh = new CSCMQueryHelper();
		try
		{
			qh.execute("delete from calls where inum between " + (BASE + 1) + " and " + (BASE + 6));
			// inum, day of January 2020, hour, minute, duration, owner
			call(qh, 1, 1, 10, 0, 90, "1001");  // before the range
			call(qh, 2, 2, 10, 0, 90, "1002");  // found
			call(qh, 3, 3, 23, 30, 30, "1003"); // too short
			call(qh, 4, 3, 23, 30, 90, "10050"); // not the user's station
			call(qh, 5, 4, 0, 0, 90, "1005");   // after the end day
			call(qh, 6, 3, 23, 59, 60, "1006"); // found
		}
		finally
		{
			qh.close();
		}
	}

	private static void call(QueryHelper qh, int n, int day, int hour, int minute, float duration, String owner) throws Exception
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, Calendar.JANUARY, day, hour, minute);
		qh.prepareStatement("insert into calls (inum,startedat,duration,callparty) values (?,?,?,1)");
		qh.setLong(1, BASE + n);
		qh.setTimestamp(2, new Timestamp(c.getTimeInMillis()));
		qh.setFloat(3, duration);
		qh.executeUpdate();
		qh.prepareStatement("insert into owners (inum,owner) values (?,?)");
		qh.setLong(1, BASE + n);
		qh.setString(2, owner);
		qh.executeUpdate();
	}

	@Test
	public void selectsCallsInsideTheFilters() throws Exception
	{
		Layout layout = new Layout(new ByteArrayInputStream(("<layout name=\"filtertest\" display=\"x\"><filters>"
			+ "<filter dbName=\"startedat\" type=\"DATE\" display=\"x\"/>"
			+ "<filter dbName=\"duration\" type=\"DURATION\" display=\"x\"/></filters><columns>"
			+ "<column dbName=\"inum\" formatType=\"STRING\" columnWidth=\"\" display=\"x\"/></columns></layout>").getBytes("UTF-8")));
		SimpleDateFormat df = new SimpleDateFormat(ServerResources.getMessage("general.indate.short"));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, Calendar.JANUARY, 2);
		String from = df.format(c.getTime());
		c.set(2020, Calendar.JANUARY, 3);
		String to = df.format(c.getTime());

		SessionState ss = new SessionState();
		ss.setUsername(FakeWeb.USER);
		ss.setLayout(layout);
		new ViewerDelegate().doSearch(new FakeWeb().request("startedat_sdate", from, "startedat_edate", to,
			"duration_op", Integer.toString(Operator.GREATERTHANOREQUAL), "duration_val", "1:00"), ss);

		CachedResultSet crs = ss.getCrs();
		List<String> inums = new ArrayList<String>();
		for (int i = 0; i < crs.getRows(); i++)
			inums.add(crs.getRow(i).getColumn("inum").toString());
		List<String> expected = new ArrayList<String>();
		expected.add(Long.toString(BASE + 2));
		expected.add(Long.toString(BASE + 6));
		assertEquals(expected, inums);
	}
}
