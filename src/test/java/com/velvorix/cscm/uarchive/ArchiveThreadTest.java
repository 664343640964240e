package com.velvorix.cscm.uarchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.dvdarchive.ArchiveDrive;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.testing.TestCalls;
import com.velvorix.util.database.QueryHelper;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.Test;

/**
 * The running service's archive thread on a blank disc (an empty image file): it labels the disc
 * and records it in media, tars a queued call a day old, burns the tar, and moves the call from
 * archivequeue to tars; "close" burns a database dump and ejects. The tar reads back through
 * the ISO reader.
 */
public class ArchiveThreadTest {

	@Test
	public void queuedCallIsBurnedBackedUpAndReadBack() throws Exception {
		Browser admin = RunningApp.admin();
		SystemBean sys = SystemBean.getInstance();
		Settings calls = sys.getSettings("calls");
		File image = new File(RunningApp.home, "dvd.iso");
		// An empty image file stands for a blank disc.
		image.createNewFile();
		calls.get(SystemBean.CALLS_MEDIAROOT).setRawValue("VXT", null);
		calls.get(SystemBean.CALLS_ARCHIVE).setRawValue(image.getPath(), null);
		try {
			// Two days old, so the call is past the one-day age.
			long inum = TestCalls.insert(1, System.currentTimeMillis() - 2 * 86400000L, "2913", 913001);
			int tarid = 0;
			// Polls for up to 90 s until the call has a tarid.
			for (int i = 0; i < 90 && tarid == 0; i++) {
				Thread.sleep(1000);
				tarid = number("select tarid from calls where inum = ?", inum);
			}
			assertTrue("not archived", tarid > 0);
			assertEquals(0, number("select count(*) from archivequeue where inum = ?", inum));
			int disc = number("select id from tars where tarid = ?", tarid);
			assertEquals(1, number("select count(*) from media where active and root = 'VXT' and id = ?", disc));
			// The label is the media root plus a four-digit id. For example, disc 7 gives VXT0007.
			String label = String.format("VXT%04d", disc);

			ArchiveDrive drive = ArchiveDrive.getInstance(image.getPath(), new File(RunningApp.home, "bin"));
			assertEquals(label, drive.getArchiveMedium().getLabel());
			TarInputStream tis = new TarInputStream(drive.getInputStream(tarid + ".TAR"));
			Map<String, byte[]> entries = new HashMap<String, byte[]>();
			for (TarEntry te; (te = tis.getNextEntry()) != null;) {
				// Entries must be under 2 GB to fit the int-sized buffer.
				byte[] b = new byte[(int) te.getSize()];
				new DataInputStream(tis).readFully(b);
				entries.put(te.getName(), b);
			}
			for (String ext : new String[] { ".wav", ".xml" })
				assertArrayEquals(Files.readAllBytes(sys.getRecorder().getNgafs().makeFile(inum, ext).toPath()),
						entries.get(inum + ext));

			// close on the status page: the database is dumped through the backup service, burned,
			// and the disc ejected
			admin.post("/servlet/cscm", "cmd", "statuscscm", "command", "close");
			// Waits up to 30 s for the eject.
			for (int i = 0; i < 60 && !ArchiveThread.DVD_STATE_EMPTY.equals(sys.getDvdState()); i++)
				Thread.sleep(500);
			assertEquals(ArchiveThread.DVD_STATE_EMPTY, sys.getDvdState());
			byte[] magic = new byte[5];
			new DataInputStream(drive.getInputStream("DBBACKUP.DMP")).readFully(magic);
			// A PostgreSQL custom-format dump starts with "PGDMP".
			assertEquals("PGDMP", new String(magic, "US-ASCII"));
		} finally {
			// Clears the archive setting so later tests do not archive. The media root stays set.
			calls.get(SystemBean.CALLS_ARCHIVE).setRawValue("", null);
		}
	}

	private static int number(String sql, long param) throws Exception {
		QueryHelper qh = new CSCMQueryHelper();
		try {
			qh.prepareStatement(sql);
			qh.setLong(1, param);
			ResultSet rs = qh.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			qh.close();
		}
	}
}
