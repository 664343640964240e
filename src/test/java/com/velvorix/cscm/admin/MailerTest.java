package com.velvorix.cscm.admin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.standin.MailSink;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * New alarms join the mailer's batch, which goes by SMTP (here to the mail stand-in on
 * 127.0.0.1:25) to each address of the list, one message each; an address that is not one raises
 * an alarm and the others still get the mail. The batch is sent at once instead of after the
 * mailer thread's five minutes.
 */
public class MailerTest {

	@Test
	public void alarmsAreMailedToTheList() throws Exception {
		RunningApp.admin();
		File box = new File(RunningApp.home, "mail");
		MailSink sink = new MailSink(box, 25);
		new Thread(sink).start();
		Settings mail = Mailer.getInstance().getSettings();
		try {
			mail.get(Mailer.MAIL_SMTP_HOST).setRawValue("127.0.0.1", null);
			mail.get(Mailer.MAIL_FROM).setRawValue("recorder@localhost", null);
			mail.get(Mailer.MAIL_DIST_LIST).setRawValue("ops@localhost;not an address", null);
			String run = Long.toString(System.currentTimeMillis());
			Alarms.generateAlarm("alarms.cdb.upload", Alarms.MAJOR_LEVEL, "mailtest", run);
			for (int i = 0; i < 50 && !stored("alarms.cdb.upload", run); i++)
				Thread.sleep(100);
			// a sender that is not an address fails the send, and the batch waits for the next one
			mail.get(Mailer.MAIL_FROM).setRawValue("not an address", null);
			try {
				Mailer.getInstance().SendNow();
				fail();
			} catch (Exception e) {
			}
			mail.get(Mailer.MAIL_FROM).setRawValue("recorder@localhost", null);

			Mailer.getInstance().SendNow();
			String got = "";
			for (File f : box.listFiles())
				got += new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			assertTrue(got, got.contains("To: ops@localhost"));
			assertTrue(got, got.contains("Subject: Call recorder alarm (800000) Major alarm"));
			assertTrue(got, got.contains("Call details could not be sent to mailtest: call " + run));
			for (int i = 0; i < 50 && !stored("err.mail.invalidaddress", "not an address"); i++)
				Thread.sleep(100);
			assertTrue(stored("err.mail.invalidaddress", "not an address"));
		} finally {
			sink.close();
			for (String key : new String[] { Mailer.MAIL_SMTP_HOST, Mailer.MAIL_FROM, Mailer.MAIL_DIST_LIST })
				mail.get(key).setRawValue("", null);
		}
	}

	/** Whether an alarm with this body and a parameter is in the alarms table. */
	private static boolean stored(String body, String param) throws Exception {
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement("select 1 from alarms where body = ? and (param1 = ? or param2 = ?)");
			qh.setString(1, body);
			qh.setString(2, param);
			qh.setString(3, param);
			return qh.executeQuery().next();
		} finally {
			qh.close();
		}
	}
}
