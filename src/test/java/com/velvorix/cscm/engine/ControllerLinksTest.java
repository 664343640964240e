package com.velvorix.cscm.engine;

import static com.velvorix.testing.RunningApp.pbx;
import static com.velvorix.testing.RunningApp.waitFor;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.jtapi.RemoteSSCPort;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The recorder's links to outside controllers, with TestServlet's pseudo-controllers on loopback
 * playing them: a quality monitoring segment recorded through EQBThread and copied by
 * EQBCopyThread, a Unify START/STOP, and a Unify START/STOP relayed to a slave recorder's port.
 * A real slave is a second instance of the program (stubs/bin/slave-recorder runs one); here a
 * socket on the master's port plays it.
 */
public class ControllerLinksTest
{
	/** what the recorder has sent to the controller of the page */
	private static String incoming(Browser b, String page) throws Exception
	{
		// The result starts at the marker itself and ends before the next closing div. With no
		// marker, substring throws StringIndexOutOfBoundsException.
		String p = b.get("/servlet/test?page=" + page);
		return p.substring(p.indexOf("id=\"incoming\">"), p.indexOf("</div>", p.indexOf("id=\"incoming\">")));
	}

	/** sets a recording mode's setting as its popup form does, and waits for the recorder to link to the page's socket */
	private static void link(Browser b, String page, String cmd, String pool, String name, String url) throws Exception
	{
		// The form field is the setting name with dots turned into underscores, e.g. quality.url
		// becomes setting_quality_url.
		b.post("/servlet/cscm", "cmd", cmd, "pool", pool, "settings", pool, "name", name, "editmode", "set", "setting_" + name.replace('.', '_'), url);
		// Waits up to 20 s for the page to accept the recorder's connection and show its HELLO.
		assertTrue(waitFor(20, () -> b.get("/servlet/test?test=accept&page=" + page) != null && incoming(b, page).contains("1 HELLO CMAPICapture")));
	}

	@Test
	public void qualitySegmentIsRecordedAndCopied() throws Exception
	{
		Browser b = RunningApp.admin();
		b.get("/servlet/test?test=eqbpage");
		// Both quality stations must be registered on the switch before the controller links.
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "quality", "editmode", "add", "base", "3060", "top", "3061");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3061")));
		link(b, "test_eqb", "recmode", "quality", "quality.url", "127.0.0.1:1418");
		File root = Files.createTempDirectory("qcm").toFile();

		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 HELLO", "record", "1", "replay", "1");
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 SERVICEOBSERVE ON", "soonic", "0", "sotarget", "2060");
		// The segment file is named fileroot, then the channel number, then .wav, so channel 0
		// gives agent:0.wav under root.
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 START", "startic", "0", "fileroot", root + "/agent:");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3060 g729A rtp 127.0.0.1:")));
		assertTrue(RunningApp.observed("2060"));
		pbx("call 2060 2061");
		pbx("answer 2061");
		assertTrue(waitFor(10, () -> incoming(b, "test_eqb").contains("1 STARTED  IC:0: COUNT:0:")));
		// Two seconds of talk give the copied file more than the 1000 bytes checked below.
		Thread.sleep(2000);
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 STOP", "stopic", "0");
		assertTrue(waitFor(10, () -> incoming(b, "test_eqb").contains("1 STOPPED  IC:0: COUNT:0:")));
		pbx("hangup 2060");
		// the copy thread takes the job from the queue within its idle interval of 10 s
		assertTrue(waitFor(30, () -> new File(root, "agent:0.wav").length() > 1000));

		// the replay channel dials out and plays from a share, which no host here serves
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 CALL ON", "callonic", "1", "digits", "2062");
		// The answer is retried until the outbound call has reached 2062.
		assertTrue(waitFor(5, () -> pbx("answer 2062").startsWith("ok")));
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 PLAY ON", "playonic", "1", "file", "\\\\127.0.0.1\\share\\a.wav", "offset", "0");
		assertTrue(waitFor(10, () -> incoming(b, "test_eqb").contains("1 -1 IC:1: DESC:1005: PARM:\"\\\\127.0.0.1\\share\\a.wav\":")));
		pbx("hangup 2062");

		// a channel this controller was not given
		b.post("/servlet/test", "test", "eqb", "page", "test_eqb", "command", "1 STOP", "stopic", "5");
		assertTrue(waitFor(5, () -> incoming(b, "test_eqb").contains("1 -1 DESC:1002: PARM:\"IC\": PARM:\"5\":")));
	}

	@Test
	public void unifyStartsAndStopsARecording() throws Exception
	{
		Browser b = RunningApp.admin();
		b.get("/servlet/test?test=unifypage");
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "unify", "settings", "unify", "name", "unify.recordmode", "editmode", "set", "setting_unify_recordmode", "conference");
		// No top is given, so the mode gets the single station 3065.
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "unify", "editmode", "add", "base", "3065");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3065")));
		// The Unify pseudo-controller links through the calls settings on port 1419, not through a
		// recording mode.
		link(b, "test_unify", "calls", "calls", "calls.controllerurls", "127.0.0.1:1419");

		b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "1 FALLBACK OFF", "fboffstn", "3065");
		b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "1 START", "startstn", "3065", "startssc", "", "startxml", "<ticket>T-65</ticket>");
		pbx("call 2065 2066");
		pbx("answer 2066");
		// Conferencing 3065 into the answered call is what the conference record mode records.
		pbx("conf 2065 3065");
		assertTrue(waitFor(10, () -> incoming(b, "test_unify").contains("1 STARTED STN:3065: INUM:")));
		// a recording without a call id under rec.keepnullucids (5 s) is not kept
		Thread.sleep(6000);
		b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "1 STOP", "stopstn", "3065", "stopxml", "");
		assertTrue(waitFor(10, () -> incoming(b, "test_unify").contains("1 STOPPED STN:3065: INUM:")));
		pbx("hangup 2065");
		pbx("hangup 2066");
		// The recording number reported with STARTED locates the call's XML file.
		Matcher m = Pattern.compile("1 STARTED STN:3065: INUM:(\\d+):").matcher(incoming(b, "test_unify"));
		assertTrue(m.find());
		File xml = SystemBean.getInstance().getRecorder().getNgafs().makeFile(Long.parseLong(m.group(1)), ".xml");
		// The XML sent with START must end up in the call's XML file.
		assertTrue(waitFor(10, () -> xml.exists() && new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<ticket>T-65</ticket>")));

		// a station that is no port of this recorder
		b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "1 STOP", "stopstn", "3999", "stopxml", "");
		assertTrue(waitFor(5, () -> incoming(b, "test_unify").contains("1 -1 DESC:err.unify.invalidstn: PARM:3999:")));
	}

	@Test
	public void masterDrivesASlavesPort() throws Exception
	{
		Browser b = RunningApp.admin();
		b.get("/servlet/test?test=unifypage");
		link(b, "test_unify", "calls", "calls", "calls.controllerurls", "127.0.0.1:1419");
		StringBuilder got = new StringBuilder();
		// This socket connects to the master's port 1416 and plays the slave.
		try (Socket slave = new Socket("127.0.0.1", 1416)) {
			// ESC (\033) ends each message: first a HELLO, then ONLINE for station 3170.
			slave.getOutputStream().write("1 HELLO CMAPICapture 900001\0331 ONLINE STN:3170:\033".getBytes("UTF-8"));
			// ONLINE puts station 3170 into the pool as a remote port.
			assertTrue(waitFor(10, () -> SSCPool.getInstance().getSSCPort("3170") instanceof RemoteSSCPort));
			b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "1 START", "startstn", "3170", "startssc", "", "startxml", "");
			b.post("/servlet/test", "test", "unify", "page", "test_unify", "command", "3 PAUSE", "pausestn", "3170");
			InputStream in = slave.getInputStream();
			// readNBytes(available()) never blocks, so each poll appends whatever has arrived.
			// START was sent before PAUSE, so once PAUSE is there START is checked too.
			assertTrue(waitFor(10, () -> got.append(new String(in.readNBytes(in.available()), "UTF-8")).indexOf("3 PAUSE STN:3170:") != -1));
			assertTrue(got.indexOf("1 START STN:3170:") != -1);
		}
		// the link is gone: its ports leave the pool
		assertTrue(waitFor(10, () -> SSCPool.getInstance().getSSCPort("3170") == null));
	}
}
