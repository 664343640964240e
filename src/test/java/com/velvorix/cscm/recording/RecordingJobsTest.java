package com.velvorix.cscm.recording;

import static com.velvorix.testing.RunningApp.pbx;
import static com.velvorix.testing.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.DeleterThread;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.testing.Audio;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.wave.G711WavHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The soft-phone recording jobs, each with calls made at the switch stand-in: on-demand recording
 * end to end (WAV, XML, row), station service observe with the user command and the retain port,
 * meeting recording and replay to a phone (live monitor needs monitor channels, which the trial
 * licence does not give). The stand-in gives each number its own
 * tone: 400 Hz + 100 Hz times the number modulo 20.
 */
public class RecordingJobsTest
{
	private static NGAFileSystem ngafs()
	{
		return SystemBean.getInstance().getRecorder().getNgafs();
	}

	private static void addRange(Browser b, String mode, String base) throws Exception
	{
		// Adds a range to the mode's pool, starting at base.
		b.post("/servlet/cscm", "cmd", "recmode", "pool", mode, "editmode", "add", "base", base);
	}

	/** the universal call id of the call of number at the stand-in */
	private static long ucid(String number) throws Exception
	{
		for (String line : pbx("calls").split("\n"))
			if (line.contains(" " + number + ":"))
				return new UCID(line.split(" ")[3]).longValue();
		throw new AssertionError("no call of " + number);
	}

	/** from calls to, who answers; digits are keyed by to; returns the call's universal call id */
	private static long call(String from, String to, String digits) throws Exception
	{
		pbx("call " + from + " " + to);
		pbx("answer " + to);
		// These pauses leave recorded audio on both sides of any keyed digits.
		Thread.sleep(2500);
		if (digits != null)
			pbx("dtmf " + to + " " + digits);
		Thread.sleep(1500);
		long ucid = ucid(to);
		pbx("hangup " + to);
		return ucid;
	}

	/** the recording of the call, waiting for it; 0 if there is none */
	private static long inum(long ucid) throws Exception
	{
		// A one-element array, so the lambda can hand the result out.
		long[] inum = { 0 };
		// The result of waitFor is not checked. On a timeout the method returns 0, or whatever
		// non-positive inum was read last.
		waitFor(10, () -> {
			QueryHelper qh = new CSCMQueryHelper();
			try {
				qh.prepareStatement("select inum from calls where callid=?");
				qh.setLong(1, ucid);
				ResultSet rs = qh.executeQuery();
				// Keeps waiting until a positive inum has been read.
				return rs.next() && (inum[0] = rs.getLong(1)) > 0;
			} finally {
				qh.close();
			}
		});
		return inum[0];
	}

	@Test
	public void onDemandPortRecordsTheCallItIsConferencedInto() throws Exception
	{
		Browser b = RunningApp.admin();
		addRange(b, "ondemand", "3020");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3020")));

		pbx("call 2101 0123456712");
		pbx("answer 0123456712");
		pbx("conf 2101 3020");
		Thread.sleep(5000);
		long ucid = ucid("2101");
		pbx("hangup 0123456712");
		// with one other party left the port drops out, which ends the call
		assertTrue(waitFor(10, () -> !pbx("calls").contains(" 2101:")));

		long inum = inum(ucid);
		// The expected tones are 2101 mod 20 = 1, giving 500 Hz, and 0123456712 mod 20 = 12,
		// giving 1600 Hz.
		assertTrue(Audio.share(ngafs().makeFile(inum, ".wav"), 500) > 0.2);
		assertTrue(Audio.share(ngafs().makeFile(inum, ".wav"), 1600) > 0.2);
		String xml = new String(Files.readAllBytes(ngafs().makeFile(inum, ".xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<recordingline>3020</recordingline>"));
		assertTrue(xml.contains("<number>2101</number>") && xml.contains("<number>0123456712</number>"));
	}

	/** the inums waiting for the delayed delete of station executive mode */
	private static List<Long> delayedDeletes() throws Exception
	{
		// Uses reflection on private fields, so the names "delayeddeletejobs" and "inum" must
		// match DeleterThread and its job class.
		Field f = DeleterThread.class.getDeclaredField("delayeddeletejobs");
		f.setAccessible(true);
		List<?> jobs = (List<?>) f.get(DeleterThread.getInstance());
		List<Long> inums = new ArrayList<Long>();
		// Holds the list's own lock while reading it.
		synchronized (jobs) {
			for (Object job : jobs) {
				Field i = job.getClass().getDeclaredField("inum");
				i.setAccessible(true);
				inums.add(i.getLong(job));
			}
		}
		return inums;
	}

	@Test
	public void observedStationsAndTheUserCommand() throws Exception
	{
		Browser b = RunningApp.admin();
		addRange(b, "stnbulk", "2110");
		b.post("/servlet/cscm", "cmd", "recmode", "pool", "stnbulk", "editmode", "set", "settings", "stnbulk",
			"name", "stnbulk.usercommand", "setting_stnbulk_usercommand", "**7");
		addRange(b, "stnexec", "2111");
		assertTrue(RunningApp.observed("2110") && RunningApp.observed("2111"));

		// bulk: every call is kept, but one marked with the user command
		long kept = inum(call("0123456714", "2110", null));
		// The expected tones are 2110 mod 20 = 10, giving 1400 Hz, and 0123456714 mod 20 = 14,
		// giving 1800 Hz.
		assertTrue(Audio.share(ngafs().makeFile(kept, ".wav"), 1400) > 0.2);
		assertTrue(Audio.share(ngafs().makeFile(kept, ".wav"), 1800) > 0.2);
		long marked = call("0123456714", "2110", "**7");
		// Extra time, so that a recording written late would be seen before asserting there is
		// none.
		Thread.sleep(3000);
		assertEquals(0, inum(marked));

		// executive: a call is deleted after the delay unless marked, or retained by a call to the retain port
		long unmarked = inum(call("0123456714", "2111", null));
		long retained = inum(call("0123456714", "2111", "**7"));
		assertTrue(delayedDeletes().contains(unmarked));
		assertFalse(delayedDeletes().contains(retained));
		File beep = new File(RunningApp.home, "tmp/retain.wav");
		// Captures what the retain port plays, so its beep can be checked.
		pbx("capture 3099 " + beep);
		pbx("call 2111 3099");
		assertTrue(waitFor(10, () -> !pbx("calls").contains(" 3099:")));
		pbx("capture 3099 stop");
		assertTrue(Audio.heard(Audio.samples(beep), 1000));
		// Calling the retain port from 2111 takes its unmarked call off the delayed deletes.
		assertFalse(delayedDeletes().contains(unmarked));
	}

	@Test
	public void meetingPortPromptsAndRecordsWithTheKeyedOwners() throws Exception
	{
		Browser b = RunningApp.admin();
		addRange(b, "meeting", "3021");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3021")));

		File heard = new File(RunningApp.home, "tmp/meeting.wav");
		pbx("capture 3021 " + heard);
		pbx("call 2120 3021");
		Thread.sleep(2500);
		pbx("dtmf 2120 2");
		Thread.sleep(1000);
		// The owner 4711 is keyed and ended with "##". The test expects it stored as the
		// recording's owner.
		pbx("dtmf 2120 4711##");
		Thread.sleep(5000);
		long ucid = ucid("2120");
		pbx("hangup 2120");
		pbx("capture 3021 stop");

		// the welcome, owners and recording prompts, then the caller recorded with its owner
		double[] x = Audio.samples(heard);
		assertTrue(Audio.heard(x, 600) && Audio.heard(x, 700) && Audio.heard(x, 900));
		long inum = inum(ucid);
		// 2120 mod 20 = 0, so the caller's tone is 400 Hz.
		assertTrue(Audio.share(ngafs().makeFile(inum, ".wav"), 400) > 0.5);
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("select owner from owners where inum=?");
			qh.setLong(1, inum);
			ResultSet rs = qh.executeQuery();
			assertTrue(rs.next());
			assertEquals("4711", rs.getString(1));
		} finally {
			qh.close();
		}
	}

	@Test
	public void replayPortPlaysARecordingToAPhone() throws Exception
	{
		Browser b = RunningApp.admin();
		addRange(b, "replay", "3023");
		assertTrue(waitFor(10, () -> pbx("phones").contains("phone 3023")));
		// a recorded call of a 1100 Hz tone, stored in G.726 as the recorder stores µ-law calls
		long inum = 800000999000001L;
		ByteArrayOutputStream ulaw = new ByteArrayOutputStream();
		// Format tag 7 and 24000 samples, which is 3 s at 8 kHz.
		new G711WavHeader((short) 7, 24000).write(ulaw);
		for (int i = 0; i < 24000; i++)
			ulaw.write(G726jniCodec.fromLinear(1, (int) (8000 * Math.sin(2 * Math.PI * 1100 * i / 8000))));
		ngafs().createLeafDir(inum);
		assertTrue(ngafs().copyWavFile(new ByteArrayInputStream(ulaw.toByteArray()), new File(RunningApp.home, "tmp/tone.wav"), inum, new Date()));

		String port = b.get("/servlet/audioserver?request=allocateport");
		b.get("/servlet/audioserver?command=dial&port=" + port);
		// Dialling without digits is refused with 400.
		assertEquals(400, b.status);
		b.get("/servlet/audioserver?command=dial&port=" + port + "&digits=0123456716");
		assertTrue(waitFor(10, () -> pbx("calls").contains("0123456716:alerting")));
		pbx("answer 0123456716");
		File heard = new File(RunningApp.home, "tmp/replay.wav");
		pbx("capture 3023 " + heard);
		// The recording started at 10:00:00, so playing from 10:00:01 starts one second in.
		b.get("/servlet/audioserver?command=addtoplaylist&port=" + port + "&file=" + inum + "&startedat=2026-01-01T10:00:00");
		b.get("/servlet/audioserver?command=playfrom&port=" + port + "&playpoint=2026-01-01T10:00:01");
		assertEquals("7", b.get("/servlet/audioserver?request=telephonystate&port=" + port));
		Thread.sleep(1500);
		b.get("/servlet/audioserver?command=stop&port=" + port);
		assertEquals("4", b.get("/servlet/audioserver?request=telephonystate&port=" + port));
		pbx("capture 3023 stop");
		assertTrue(Audio.heard(Audio.samples(heard), 1100));

		// at speed 2 the 3 s call plays in about 1.5 s, at its own pitch
		pbx("capture 3023 " + heard);
		b.get("/servlet/audioserver?command=setspeed&port=" + port + "&speed=2");
		long started = System.currentTimeMillis();
		b.get("/servlet/audioserver?command=playfrom&port=" + port + "&playpoint=2026-01-01T10:00:00");
		Thread.sleep(1000);
		String position = b.get("/servlet/audioserver?request=getposition&port=" + port);
		assertTrue(waitFor(10, () -> "4".equals(b.get("/servlet/audioserver?request=telephonystate&port=" + port))));
		long took = System.currentTimeMillis() - started;
		// One second at speed 2 covers two seconds of the call, so the position is 10:00:02.
		assertTrue(position, position.contains("10:00:02"));
		// 3 s at speed 2 is 1.5 s. The window of 1.2 to 2.4 s allows for HTTP and audio delays.
		assertTrue(took + " ms", took > 1200 && took < 2400);
		pbx("capture 3023 stop");
		assertTrue(Audio.heard(Audio.samples(heard), 1100));
		b.get("/servlet/audioserver?command=releaseport&port=" + port);
		assertTrue(waitFor(10, () -> !pbx("calls").contains("0123456716")));
	}
}
