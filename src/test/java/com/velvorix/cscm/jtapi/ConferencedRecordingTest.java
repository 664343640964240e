package com.velvorix.cscm.jtapi;

import static com.velvorix.testing.RunningApp.pbx;
import static com.velvorix.testing.RunningApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.ConfStnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.testing.Audio;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Conferenced recording through the switch stand-in's CTI link: a port single-step conferenced
 * into a call on a watched station, end to end, and the VDN rules that decide which calls record.
 * The stand-in gives each number its own tone: 400 Hz + 100 Hz times the number modulo 20.
 */
public class ConferencedRecordingTest
{
	/**
	 * Servlet path that takes the admin commands posted below.
	 */
	private static final String CSCM = "/servlet/cscm";

	/** the recordings of the call, oldest first */
	private static List<Long> inums(long ucid) throws Exception
	{
		List<Long> inums = new ArrayList<Long>();
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("select inum from calls where callid=? order by inum");
			qh.setLong(1, ucid);
			ResultSet rs = qh.executeQuery();
			while (rs.next())
				inums.add(rs.getLong(1));
		} finally {
			qh.close();
		}
		return inums;
	}

	@Test
	public void portIsConferencedIntoACallOnAWatchedStation() throws Exception
	{
		Browser b = RunningApp.admin();
		// Each row is {settings group, setting name, value}.
		String[][] settings = { { "switch", "tsapiservers", "127.0.0.1" }, { "switch", "tsapiservice", "STANDIN#CSTA" },
			{ "switch", "tsapiusername", "cscm" }, { "switch", "tsapipassword", "standin" }, { "conferenced", "ports", "1" },
			{ "conferenced", "vdns", "5010-5019" } };
		// Switch settings go through the "cm" command and pool settings through "recmode". Either
		// way, the setting is named "<group>.<name>".
		for (String[] s : settings)
			b.post(CSCM, "cmd", s[0].equals("switch") ? "cm" : "recmode", "pool", s[0], "editmode", "set", "settings", s[0], "name",
				s[0] + "." + s[1], "setting_" + s[0] + "_" + s[1], s[2]);
		b.post(CSCM, "cmd", "recmode", "pool", "conferenced", "editmode", "add", "base", "2133");
		// Waits until the CTI link is up, the single port is free, and station 2133 has an
		// AddressObserver.
		assertTrue(waitFor(20, () -> JTAPIThread.getInstance().isLinkUp() && SSCPool.getInstance().getFree() == 1
			&& JTAPIThread.getInstance().getStatus().contains(">2133</td><td>2133</td><td>AddressObserver")));
		// Takes the port number from the status row of the free port, i.e. the digits after
		// "Free</td><td>1</td><td>".
		String port = SSCPool.getInstance().getStatus().replaceAll("(?s).*>Free</td><td>1</td><td>([0-9]+) .*", "$1");

		// a call through a VDN with user-to-user information: the port joins once the station answers
		pbx("route 0123456731 5010 2133 order 4711");
		Thread.sleep(1000);
		// The port must not join while the call is only routed and still unanswered.
		assertFalse(pbx("calls").contains(port + ":"));
		pbx("answer 2133");
		assertTrue(waitFor(10, () -> pbx("calls").contains(port + ":connected")));
		String ucid = null;
		// The call's line lists its UCID as the fourth space-separated field.
		for (String line : pbx("calls").split("\n"))
			if (line.contains(" 2133:"))
				ucid = line.split(" ")[3];
		long callid = new UCID(ucid).longValue();
		Thread.sleep(4000);
		// a third party breaks the call into a new segment; the port leaves when one party is left
		pbx("conf 2133 2135");
		pbx("answer 2135");
		Thread.sleep(3000);
		pbx("hangup 0123456731");
		pbx("hangup 2135");
		assertTrue(waitFor(10, () -> !pbx("calls").contains(" 2133:")));
		// One recording per segment: the one before the conference and the one after it.
		assertTrue(waitFor(10, () -> inums(callid).size() >= 2));

		NGAFileSystem ngafs = SystemBean.getInstance().getRecorder().getNgafs();
		long first = inums(callid).get(0);
		// The expected tones are 0123456731 mod 20 = 11, giving 1500 Hz, and 2133 mod 20 = 13,
		// giving 1700 Hz.
		assertTrue(Audio.share(ngafs.makeFile(first, ".wav"), 1500) > 0.3);
		assertTrue(Audio.share(ngafs.makeFile(first, ".wav"), 1700) > 0.3);
		String xml = new String(Files.readAllBytes(ngafs.makeFile(first, ".xml").toPath()), "UTF-8");
		for (String field : new String[] { "<recordingline>" + port + "<", "<servicenumber>5010<", "<servicename>VDN 5010<",
			"<spare2>5010<", "<spare3>order 4711<", "<recordingowner>2133<", "<number>0123456731<", "<name>Station 2133<" })
			assertTrue(field, xml.contains(field));
		// 2135 joined only in the second segment, so only the second recording names it.
		assertFalse(xml.contains("<number>2135<"));
		assertTrue(new String(Files.readAllBytes(ngafs.makeFile(inums(callid).get(1), ".xml").toPath()), "UTF-8")
			.contains("<number>2135<"));
	}

	@Test
	public void vdnRulesDecideWhichCallsRecord() throws Exception
	{
		RunningApp.admin();
		PortMode pm = SystemBean.getInstance().getRecorder().getPortPools().get("conferenced");
		ConfStnRange rng = new ConfStnRange();
		rng.init(null, "2140", null);
		RecordingParty[] parties = { new RecordingParty("2140", null), new RecordingParty("0123456740", null) };
		rng.getVDNRule().setRawValue("not|5011", null);
		// "not|5011" refuses only calls through 5011.
		assertTrue(rng.isCallWanted(true, new String[] { "5010" }, parties, pm));
		assertFalse(rng.isCallWanted(true, new String[] { "5011" }, parties, pm));
		// the pool looks at the call's first VDN
		rng.getVDNRule().setRawValue("only|5011-5012", null);
		// The first VDN, 5010, is outside 5011-5012, so the call is refused even though 5011
		// follows it.
		assertFalse(rng.isCallWanted(true, new String[] { "5010", "5011" }, parties, pm));
		assertTrue(rng.isCallWanted(true, new String[] { "5012", "5010" }, parties, pm));
		// a party in the list counts as the VDN does
		assertTrue(rng.isCallWanted(true, new String[] { "5010" }, new RecordingParty[] { new RecordingParty("5012", null) }, pm));
		// without a rule of its own the range follows the pool's (all calls), unless the call had no VDN
		rng.getVDNRule().setRawValue("nooverride|", null);
		rng.getSettings().get("novdnrule").setRawValue("false", null);
		assertTrue(rng.isCallWanted(true, new String[] { "5011" }, parties, pm));
		// With no VDN and novdnrule false, the call is refused.
		assertFalse(rng.isCallWanted(false, null, parties, pm));
	}
}
