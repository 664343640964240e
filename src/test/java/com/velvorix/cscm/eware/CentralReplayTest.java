package com.velvorix.cscm.eware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.testing.TestCalls;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * calls.centraldb as host:port names a central replay server (here this same program): the DB
 * thread tells it of each new call (/newdetails), and it asks the recorder for the details
 * (/details) with a replay token. The token's key is blank, so the recorder refuses it, the
 * central server answers 500 and the call stays queued with an alarm. Without a colon the value
 * names an eWare site server, and a call changed after recording is queued for it again.
 */
public class CentralReplayTest {

	@Test
	public void satelliteNotifiesTheCentralServer() throws Exception {
		RunningApp.admin();
		SystemBean sys = SystemBean.getInstance();
		Setting crs = sys.getSettings("calls").get(SystemBean.CALLS_CENTRAL_DB);
		long inum;
		crs.setRawValue("127.0.0.1:8080", null);
		try {
			inum = TestCalls.insert(4, System.currentTimeMillis(), "2913", 913004);
			for (int i = 0; i < 30 && count("alarms where body = 'alarms.cdb.upload' and param2 = ?::text", inum) == 0; i++)
				Thread.sleep(1000);
			assertEquals(1, count("alarms where body = 'alarms.cdb.upload' and param2 = ?::text", inum));
			assertEquals(1, count("ewarequeue where function = 1 and param = ?", inum));
			String serial = Integer.toString(sys.getLicense().getSerialnumber());
			Setting satellite = sys.getSettings("satellite").get(serial);
			assertEquals("127.0.0.1", satellite.getValue());
			// a known recorder's address is not taken over by another caller naming its serial
			satellite.setRawValue("127.0.0.2", null);
			Browser other = new Browser();
			other.get("/newdetails?uid=" + inum);
			assertEquals(403, other.status);
			assertEquals("127.0.0.2", satellite.getValue());
			satellite.setRawValue("127.0.0.1", null);

			crs.setRawValue("127.0.0.1", null);
			assertTrue(BaseEwareHelper.isEwareEnabled());
			BaseEwareHelper.queueForEware(inum);
			assertEquals(2, count("ewarequeue where function = 1 and param = ?", inum));
		} finally {
			crs.setRawValue("", null);
		}
		run("delete from ewarequeue where param = ?", inum);
	}

	private static int count(String where, long param) throws Exception {
		return run("select count(*) from " + where, param);
	}

	private static int run(String sql, long param) throws Exception {
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement(sql);
			qh.setLong(1, param);
			if (sql.startsWith("delete"))
				return qh.executeUpdate();
			ResultSet rs = qh.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			qh.close();
		}
	}
}
