/*
 * Runs a background loop that burns queued call recordings to DVD+RW discs as tar files and keeps
 * the shared SystemBean's drive state current. Each pass runs about once a minute, or within a
 * second when an admin dvd action is pending. A pass first handles an eject or backup-and-eject
 * request, then turns a blank disc into the next numbered active medium, then reports whether the
 * loaded disc is empty, foreign, old or active. Once enough unarchived audio has built up, or the
 * oldest queued call is a day old, it tars the archivequeue recordings into a temp file and writes
 * it to the active disc. It then records the tar in the media, tars and calls tables and removes
 * those entries from archivequeue. Several SQL failures, and any ArchiveException or DVDException,
 * end the loop and the thread.
 */
package com.velvorix.cscm.uarchive;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.eware.ArchiveEwareHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dvdarchive.ArchiveDrive;
import com.velvorix.dvdarchive.ArchiveMedium;
import com.velvorix.ndvdjni.DVDException;
import com.velvorix.os.BackupDB;
import com.velvorix.threads.WatchedThread;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

/**
 * Stop requests are seen only at the top of each pass, so a pass that is burning a disc finishes
 * before the thread exits.
 */
public class ArchiveThread extends WatchedThread {

	private static Logger log = Logger.getLogger(ArchiveThread.class);
	/**
	 * Alarm keys used with the Alarms filtered calls; the bad, nodisk and wrong keys are cleared
	 * only when the loaded disc is the active one.
	 */
	public static final String ARCHIVE_ALARM_BAD = "ArchiveThread.baddisk";
	public static final String ARCHIVE_ALARM_NODISK = "ArchiveThread.nodisk";
	public static final String ARCHIVE_ALARM_WRONG = "ArchiveThread.wrongdisk";
	public static final String ARCHIVE_ALARM_ERROR = "ArchiveThread.error";
	public static final String ARCHIVE_ALARM_EWARE = "ArchiveThread.eware";
	/**
	 * Drive states published through updateSystemBean for display.
	 */
	public static final String DVD_STATE_FOREIGN = "dvd.state.foreign";
	public static final String DVD_STATE_EMPTY = "dvd.state.empty";
	public static final String DVD_STATE_ACTIVE = "dvd.state.active";
	public static final String DVD_STATE_OLD = "dvd.state.old";
	public static final String DVD_STATE_NA = "dvd.state.na";
	public static final String DVD_STATE_UNKNOWN = "dvd.state.unknown";

	@Override
	public void run() {
		log.info("ArchiveThread started");

		// Optional 24-character mask, one character per hour of the day: 'Y' allows tar writing in
		// that hour and 'N' skips it. When the property is absent, no hour limit applies.
		String hours = CSCMProperties.getInstance().getProperty(
				"dvd.hours");

		if (hours != null) {
			hours = hours.toUpperCase().trim();
			// A wrong length raises an alarm and swaps in 24 'X' characters, which are neither Y
			// nor N, so every hour then takes the bad-hours branch and no tar is written.
			if (hours.length() != 24) {
				Alarms.addFiltered(3,
						"archive.badhours", "err.archive.badhours", hours, null);
				hours = "xxxxxxxxxxxxxxxxxxxxxxxx";
			}
		}

		SystemBean sys = SystemBean.getInstance();

		updateSystemBean(sys, DVD_STATE_UNKNOWN, "", 0.0);
		File tempdir = new File(CSCMProperties.getWitnessHome(), "tmp");
		File etcdir = new File(CSCMProperties.getWitnessHome(), "bin");

		// Start time of the last full pass; pushing it forward, by an hour or by ten minutes, also
		// pushes back the next full pass.
		long lastRun = 0;

		ArchiveEwareHelper ewareHelper = null;

		try {

			while (true) {

				if (isExitRequested()) {
					break;
				}

				// Within 60 s of the last pass, the loop sleeps one second and goes round again
				// unless an admin action is set. A lastRun that has been pushed into the future
				// keeps this branch taken until that time has passed.
				if (System.currentTimeMillis() - lastRun < 60000) {
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {
					}
					if (sys.getDvdaction() == 0) {
						continue;
					}
				}

				lastRun = System.currentTimeMillis();

				Settings callSettings = sys.getSettings("calls");

				String device = sys.getArchivePath();
				// With no archive path configured, any pending admin action is dropped so the fast
				// one-second loop stops.
				if (device == null || device.length() == 0) {
					updateSystemBean(sys, DVD_STATE_UNKNOWN, "", 0.0);
					sys.setDvdaction(0);
					continue;
				}

				ArchiveDrive drive = ArchiveDrive.getInstance(device, etcdir);

				// Action 1 is a plain eject; it is checked before the media root, so it still
				// works when the root is unset.
				if (sys.getDvdaction() == 1) {
					log.info("processing admin requested dvd eject");
					sys.setDvdaction(0);
					drive.eject();
					updateSystemBean(sys, DVD_STATE_EMPTY, "", 0.0);
					continue;
				}

				String root = callSettings.get("calls.mediaroot").getValue();
				if (root == null || root.length() == 0) {
					log.error("media root is null");
					continue;
				}

				// Action 2 burns a database dump before ejecting; on Windows the postgresql bin
				// directory is passed as the tool directory in place of bin.
				if (sys.getDvdaction() == 2) {
					backupAndEject(root, drive, tempdir,
							CSCMProperties.isWindows() ? new File(new File(
									CSCMProperties.getWitnessHome(),
									"postgresql"), "bin") : etcdir);

					sys.setDvdaction(0);

					updateSystemBean(sys, DVD_STATE_EMPTY, "", 0.0);
					continue;
				}

				if (ArchiveEwareHelper.isEwareEnabled()) {
					// The helper is created once and reused across passes.
					if (ewareHelper == null) {
						try {
							ewareHelper = new ArchiveEwareHelper(device);
						}
						catch (SQLException e1) {
							throw new ArchiveException(
									"cannot create eware helper for archive: "
											+ e1.getMessage());
						}
					}
				}
				// -1 means no numbered disc of this root is loaded.
				int installedDisk = -1;
				ArchiveMedium medium = null;
				String label = "";
				if (drive.isEmpty()) {
					updateSystemBean(sys, DVD_STATE_EMPTY, "", 0.0);
				}
				else if (!drive.getMediaType().equalsIgnoreCase("DVD+RW")) {
					updateSystemBean(sys, DVD_STATE_FOREIGN, "", 0.0);
				}
				else if (drive.isBlank()) {
					// activate returns true only when burning the uid file fails; the alarm is
					// raised and the next pass waits an hour.
					if (activate(root, drive, tempdir)) {
						Alarms.generateAlarm(ARCHIVE_ALARM_ERROR,
								3, "", root);
						lastRun += 3600000;
						continue;
					}
				}
				else {
					medium = drive.getArchiveMedium();
					try {
						label = medium.getLabel();
						installedDisk = medium.getNumber(root);
						// A number of -1, or any exception while reading the label, reports the
						// disc as foreign.
						if (installedDisk == -1) {
							updateSystemBean(sys, DVD_STATE_FOREIGN, label,
									0.0);
						}
					}
					catch (Exception e) {
						updateSystemBean(sys, DVD_STATE_FOREIGN, label, 0.0);
					}
				}
				// getActiveDisk gives 0 when no medium is active, so -1 never matches it. A
				// positive number that differs belongs to an older disc.
				int activeDisk = getActiveDisk();
				if (installedDisk != activeDisk) {
					if (installedDisk > 0) {
						updateSystemBean(sys, DVD_STATE_OLD, label, 0.0);
					}
				}
				else {
					Alarms.clearFiltered(ARCHIVE_ALARM_BAD,
							"info.archive.rightdisk", null, null);
					Alarms.clearFiltered(ARCHIVE_ALARM_NODISK,
							"info.archive.rightdisk", null, null);
					Alarms.clearFiltered(ARCHIVE_ALARM_WRONG,
							"info.archive.rightdisk", null, null);
					updateSystemBean(sys, DVD_STATE_ACTIVE, label,
							diskfree(medium.kbused()));
				}

				if (ewareHelper != null) {
					// Root plus the four-digit number, e.g. root ARC and disc 7 gives ARC0007;
					// null when no numbered disc is loaded.
					String elabel = installedDisk > 0 ? root
							+ new DecimalFormat("0000").format(installedDisk)
							: null;
					try {
						ewareHelper.updateLoadedDisk(elabel);
						Alarms.clearFiltered(ARCHIVE_ALARM_EWARE,
								"info.archive.ewareok", null, null);
					}
					catch (SQLException e) {
						Alarms.addFiltered(3, ARCHIVE_ALARM_EWARE,
								"alarms.eware.diskload", e.getMessage(), null);
						throw new ArchiveException("eware diskload error: "
								+ e.getMessage());
					}
				}

				// allowed hours
				if (hours != null) {
					// HOUR_OF_DAY runs 0 to 23, which indexes the 24-character mask directly.
					char ch = hours.charAt(Calendar.getInstance().get(
							Calendar.HOUR_OF_DAY));
					if (ch == 'N') {
						continue;
					}
					else if (ch != 'Y') {
						Alarms.addFiltered(3,
								"archive.badhours", "err.archive.badhours", "",
								null);
						continue;
					}
				}

				if (installedDisk == activeDisk) {
					double free = diskfree(medium.kbused());
					// diskfree reports 0.0 once fewer than 100,000 KB remain, so the disc is
					// retired and marked old.
					if (free < 0.1) { // less than 100M - shouldnt happen - but
						// we still check in case
						log.error("disk too full - should have been closed");
						closeDisk();
						updateSystemBean(sys, DVD_STATE_OLD, label, 0.0);
						continue;
					}
				}

				double audioSeconds = 0;
				long oldestInum = -1;
				QueryHelper qh1 = null;
				try {
					qh1 = new CSCMQueryHelper();
					// min(inum) is null only when no queued call joins to calls; wasNull below
					// detects that and skips the pass.
					qh1.prepareStatement("select min(inum), sum(duration) from archivequeue natural join calls");
					ResultSet rs = qh1.executeQuery();
					if (rs.next()) {
						oldestInum = rs.getLong(1);
						if (rs.wasNull()) {
							log.debug("nothing to do");
							continue;
						}

						audioSeconds = rs.getDouble(2);
					}
				}
				catch (SQLException e) {
					log
							.error("sql exception calculating audio seconds "
									+ e.getMessage());
					break;
				}
				finally {
					if (qh1 != null) {
						qh1.close();
						qh1 = null;
					}
				}
				log.debug("" + audioSeconds
						+ " seconds of unarchived audio - oldest inum is "
						+ oldestInum);
				// Returns 0 when the call row is missing, which makes the age check below pass.
				long firstStartedAt = getStartedat(oldestInum);
				// audioSeconds*2000 is compared with the 100,000,000 tar limit. For example,
				// 40,000 s gives 80,000,000, so the pass waits unless the oldest call started over
				// 24 h ago.
				if (audioSeconds * 2000 < 100000000
						&& System.currentTimeMillis() - firstStartedAt < 86400000) {
					log.debug("not enough to do");
					continue;
				}

				// The earlier checks only set the displayed state; now that a tar is due, they are
				// repeated and alarms are raised.
				if (drive.isEmpty()) {
					Alarms
							.addFiltered(3, ARCHIVE_ALARM_NODISK,
									"err.archive.nodisk", null, null);
					continue;
				}

				if (!drive.getMediaType().equalsIgnoreCase("DVD+RW")) {
					Alarms.addFiltered(3, ARCHIVE_ALARM_BAD,
							"err.archive.baddisk", null, null);
					continue;
				}

				// Blank discs were activated earlier in the pass, so a blank disc here is only
				// logged.
				if (drive.isBlank()) {
					log
							.error("installed disk is blank - after tar check!?!?");
					continue;
				}

				medium = drive.getArchiveMedium();
				try {
					installedDisk = medium == null ? -1 : medium.getNumber(root);
				}
				catch (Exception e) {
					installedDisk = -1;
				}

				if (installedDisk == -1) {
					Alarms.addFiltered(3, ARCHIVE_ALARM_BAD,
							"err.archive.baddisk", null, null);
					continue;
				}
				activeDisk = getActiveDisk();

				if (installedDisk != activeDisk) {
					DecimalFormat nf4 = new DecimalFormat("0000");
					// The alarm names both the loaded label and the expected active label.
					Alarms.addFiltered(3, ARCHIVE_ALARM_WRONG,
							"err.archive.wrongdisk",
							root + nf4.format(installedDisk), root
									+ nf4.format(activeDisk));
					continue;
				}

				// The next tar id is the highest existing one plus 1, or 1 when the tars table is
				// empty.
				int tarid;
				try {
					qh1 = new CSCMQueryHelper();
					ResultSet rs = qh1
							.executeQuery("select tarid from tars order by tarid desc limit 1");
					if (rs.next()) {
						tarid = rs.getInt(1);
						tarid++;
					}
					else {
						tarid = 1;
					}
				}
				catch (SQLException e) {
					log.error("sql exception " + e.getMessage());
					break;
				}
				finally {
					if (qh1 != null) {
						qh1.close();
						qh1 = null;
					}
				}

				String fileNameRoot = Integer.toString(tarid);

				// The tar is written as .tmp and renamed to .tar only after it closes without
				// error.
				File tmpFile = new File(tempdir, fileNameRoot + ".tmp");
				TarOutputStream tos;
				try {
					tos = new TarOutputStream(new FileOutputStream(tmpFile));
				}
				catch (FileNotFoundException e) {
					log.error("error creating temp tar file " + e.getCause());
					break;
				}
				long bytes = 0;
				boolean ok = true;

				log.info("creating tar file starting at " + oldestInum);

				NGAFileSystem ngafs = sys.getRecorder().getNgafs();

				Set<Long> inums = new HashSet<Long>();
				try {
					qh1 = new CSCMQueryHelper();
					ResultSet rs = qh1.executeQuery("select inum from archivequeue");
					while (rs.next()) {
						long workingInum = rs.getLong(1);
						// The inum is recorded before its files are added, so one whose file was
						// not found is still committed and dequeued with this tar.
						inums.add(workingInum);
						File xmlFile = ngafs.makeFile(workingInum, ".xml");
						File wavFile = ngafs.makeFile(workingInum, ".wav");

						try {
							// The wav is added before the xml, so a missing wav skips its xml too.
							bytes += processFile(tos, wavFile);
							bytes += processFile(tos, xmlFile);
						}
						catch (IOException e) {
							if (e instanceof FileNotFoundException) {
								log
										.warn("failed to find file to archive - continuing: "
												+ e.getMessage());
								continue;
							}
							else {
								log.error("io exception adding file to tar "
										+ e.getMessage());
								ok = false;
								break;
							}
						}

						// The limit is checked after each pair, so the final size can exceed
						// 100,000,000. Queued items not reached stay in archivequeue for a later
						// pass.
						if (bytes > 100000000) {
							break;
						}
					}
				}
				catch (SQLException e) {
					// An SQL error here is only logged; the files added so far are still written
					// and committed.
					log.error("sql exception: " + e.getMessage());
				}
				finally {
					if (qh1 != null) {
						qh1.close();
					}
				}

				log.info("finished creating tar file - size is " + bytes);
				try {
					tos.close();
				}
				catch (IOException e) {
					log.error("unable to close tar file " + e.getMessage());
					ok = false;
				}
				if (!ok) {
					log.error("discarding tar file");
					tmpFile.delete();
					// An IO error while building the tar ends the thread, not just the pass.
					break;
				}

				File tarFile = new File(tempdir, fileNameRoot + ".tar");
				tmpFile.renameTo(tarFile);

				try {
					// The disc label must equal the uppercased root plus the four-digit active
					// number. If it does not, the pass ends quietly and the tar is deleted.
					String label1 = (root + new DecimalFormat("0000").format(
							activeDisk)).toUpperCase();
					String label2 = medium.getLabel();
					if (!label1.equals(label2)) {
						continue;
					}

					drive.writeFile(tarFile, label2, false);
				}
				catch (Exception e) {
					Alarms.addFiltered(3, ARCHIVE_ALARM_ERROR,
							"err.archive.error", e.getMessage(), fileNameRoot);

					// Ten minutes pass before the next full attempt; in the meantime only admin
					// actions are handled.
					lastRun += 600000; // dont try again for about 10 mins 
					continue;
				}
				finally {
					// The tar is removed whatever the outcome; only its name is used after this
					// point.
					tarFile.delete();
				}

				Alarms.clearFiltered(ARCHIVE_ALARM_ERROR,
						"info.archive.errorcleared", null, null);

				log.debug("tar file written, updating databases, items="
						+ inums.size());
				// Size is stored in units of 1000 bytes.
				commitTar(tarid, activeDisk, (int) (bytes / 1000), inums);

				if (ewareHelper != null) {
					try {
						ewareHelper.createTar(tarFile.getName());
						for (Long inum : inums) {
							ewareHelper.addFile(inum);
						}
					}
					catch (SQLException e) {
						Alarms.generateAlarm("alarms.eware.tar",
								3, e.getMessage(), null);
					}
				}

				// The disc is checked again after the write, so it is retired as soon as it fills.
				double free = diskfree(medium.kbused());
				if (free < 0.1) { // less than 100M - shouldnt happen - but we
					// still check in case
					closeDisk();
					updateSystemBean(sys, DVD_STATE_OLD, label, 0.0);
				}
			}

		}
		catch (ArchiveException e) {
			log.error("general archive exception: " + e.getMessage());
		}
		catch (DVDException e) {
			log.error("archive dvd exception: " + e.getMessage());
		}

		log.info("Archive Thread ending");

	}

	/**
	 * Returns true only when burning the uid file fails; any earlier IO or SQL failure throws. The
	 * media row is inserted before the burn, so a failed burn still leaves the new row active.
	 */
	private boolean activate(String root, ArchiveDrive drive, File tempdir)
			throws ArchiveException {
		
		// Clearing every active flag first leaves the new row as the only active medium.
		closeDisk();
		
		int next = getNextDisk();
		log.info("activating blank DVD with uid=" + next);
		DecimalFormat nf4 = new DecimalFormat("0000");
		// E.g. root ARC and next 12 give label ARC0012 and file ARC0012.uid.
		String label = root + nf4.format(next);
		String filename = label + ".uid";

		File uidFile = new File(tempdir, filename);
		QueryHelper qh = null;
		try {
			Writer w = new FileWriter(uidFile);
			w.write(filename);
			w.close();
			qh = null;
		}
		catch (IOException e) {
			throw new ArchiveException("io exception creating uid file: "
					+ e.getMessage());
		}

		try {
			qh = new CSCMQueryHelper();
			// Column order follows the media table: id, creation time, active flag, root.
			qh.prepareStatement("insert into media values (?, ?, ?, ?)");
			qh.setInt(1, next);
			qh.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			qh.setBoolean(3, true);
			qh.setString(4, root);
			qh.executeUpdate();
		}
		catch (SQLException e) {
			throw new ArchiveException("sql exception creating new active: "
					+ e.getMessage());
		}
		finally {
			if (qh != null) {
				qh.close();
			}

		}

		try {
			drive.writeFile(uidFile, label.toUpperCase(), true);
		}
		catch (IOException e3) {
			return true;
		}
		finally {
			uidFile.delete();
		}

		return false;
	}

	/**
	 * Backs up only when the loaded DVD+RW is non-blank and is the active disc; any failure there
	 * is logged, and the eject is attempted regardless.
	 */
	private void backupAndEject(String root, ArchiveDrive drive, File tmpdir,
			File etcdir) {
		try {

			if (!drive.isEmpty()
					&& drive.getMediaType().equalsIgnoreCase("DVD+RW")
					&& !drive.isBlank()) {

				ArchiveMedium medium = drive.getArchiveMedium();
				String label = medium.getLabel();
				int num = medium.getNumber(root);
				if (num == getActiveDisk()) {
					backup(tmpdir, etcdir, drive, label);
				}

			}
		}
		catch (Exception e) {
			log.error("Exception backing up: " + e.getMessage());
		}
		try {
			drive.eject();
		}
		catch (DVDException e1) {
			log.error("Exception ejecting: " + e1.getMessage());
		}
	}

	private void backup(File tmpdir, File etcdir, ArchiveDrive drive,
			String volname) throws IOException {
		BackupDB backerupper = BackupDB.getInstance();
		File backupfile = new File(tmpdir, "dbbackup.dmp");

		// Deleting any old dump first means exists() below reflects only this backup.
		backupfile.delete();

		backerupper.backup(backupfile, etcdir, null);

		if (backupfile.exists()) {
			log.info("burning backup file to dvd");
			drive.writeFile(backupfile, volname, false);
		}

	}

	/**
	 * Gives the start time in epoch milliseconds, or 0 when no call has that inum.
	 */
	private long getStartedat(long inum) throws ArchiveException {
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select startedat from calls where inum = ?");
			qh.setLong(1, inum);
			ResultSet rs = qh.executeQuery();
			if (rs.next()) {
				return rs.getTimestamp(1).getTime();
			}
			return 0;
		}
		catch (SQLException e) {
			log.error("sql exception finding oldest unarchived call "
					+ e.getMessage());
			throw new ArchiveException("cant get oldest call");
		}
		finally {
			if (qh != null) {
				qh.close();
			}
		}

	}

	/**
	 * Errors are logged, not rethrown, so a failure leaves the run loop going with only some rows
	 * updated.
	 */
	private void commitTar(int tarid, int activeDisk, int kbytes,
			Set<Long> inums) {
		Connection conn = null;
		PreparedStatement delStmt = null;

		PreparedStatement updStmt = null;
		PreparedStatement tarStmt = null;

		boolean completed = false;
		long startTime = System.currentTimeMillis();

		try {
			conn = CSCMQueryHelper.getDataSource().getConnection();
			// With auto-commit on, each insert, update and delete commits as it runs.
			conn.setAutoCommit(true);

			delStmt = conn
					.prepareStatement("delete from archivequeue where inum = ?");
			updStmt = conn
					.prepareStatement("update calls set tarid = ? where inum = ?");
			tarStmt = conn.prepareStatement("insert into tars values (?, ?, ?, ?)");

			// A tars row holds the tar id, disc number, write time and size in KB.
			tarStmt.setInt(1, tarid);
			tarStmt.setInt(2, activeDisk);
			tarStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			tarStmt.setInt(4, kbytes);
			tarStmt.executeUpdate();

			// Each inum gets its tar id on calls before leaving the queue.
			for (Long inum : inums) {
				updStmt.setInt(1, tarid);
				updStmt.setLong(2, inum);
				updStmt.executeUpdate();

				delStmt.setLong(1, inum);
				delStmt.executeUpdate();
			}

			completed = true;

			log.debug("commitTar database update took "
					+ (System.currentTimeMillis() - startTime)
					+ " milliseconds");
		}

		catch (SQLException e) {
			log.error("sql exception committing tar " + e.getMessage());
		}
		finally {
			if (delStmt != null) {
				try {
					delStmt.close();
				}
				catch (SQLException ignore) {
					log.debug("ignored error closing statement "
							+ ignore.getMessage());
				}
			}
			if (updStmt != null) {
				try {
					updStmt.close();
				}
				catch (SQLException ignore) {
					log.debug("ignored error closing statement "
							+ ignore.getMessage());
				}
			}

			if (tarStmt != null) {
				try {
					tarStmt.close();
				}
				catch (SQLException ignore) {
					log.debug("ignored error closing statement "
							+ ignore.getMessage());
				}
			}

			if (conn != null && !completed) {
				try {
					conn.rollback();
				}
				catch (SQLException ignore) {
					log.debug("ignored error rolling back trans "
							+ ignore.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException ignore) {
					log.debug("ignored error closing connection "
							+ ignore.getMessage());
				}
			}

		}
	}

	/**
	 * Reads the first column of the first active media row; 0 when none is active.
	 */
	private int getActiveDisk() throws ArchiveException {
		QueryHelper qh1 = null;
		try {
			qh1 = new CSCMQueryHelper();
			qh1.prepareStatement("select * from media where active = ?");
			qh1.setBoolean(1, true);
			ResultSet rs = qh1.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		}
		catch (SQLException e) {
			log.error("sql exception checking active disk " + e.getMessage());
			throw new ArchiveException("cant get active disk");
		}
		finally {
			if (qh1 != null) {
				qh1.close();
			}
		}
	}

	/**
	 * The highest media id plus 1, or 1 when the table is empty.
	 */
	private int getNextDisk() throws ArchiveException {
		QueryHelper qh1 = null;
		try {
			qh1 = new CSCMQueryHelper();
			ResultSet rs = qh1
					.executeQuery("select id from media order by id desc limit 1");

			if (rs.next()) {
				return rs.getInt(1) + 1;
			}
			else {
				return 1;
			}
		}
		catch (SQLException e) {
			log.error("sql exception getting next disk " + e.getMessage());
			throw new ArchiveException("cant get next disk");
		}
		finally {
			if (qh1 != null) {
				qh1.close();
			}
		}

	}

	/**
	 * Adds one file to the tar under its bare name and returns its length as taken before copying;
	 * FileNotFoundException from opening comes before the entry header is written.
	 */
	private long processFile(TarOutputStream tos, File file)
			throws IOException {
		long length = file.length();
		TarEntry te = new TarEntry(file.getName());
		te.setSize(length);
		te.setModTime(file.lastModified());
		InputStream is = new FileInputStream(file);
		tos.putNextEntry(te);

		int copylen;
		byte[] buffer = new byte[8000];
		// read returns -1 only at end of stream, and zero-length reads are skipped. The header
		// size was fixed from length beforehand, so the copy must match it.
		while ((copylen = is.read(buffer)) >= 0) {
			if (copylen > 0) {
				tos.write(buffer, 0, copylen);
			}
		}

		tos.closeEntry();
		is.close();
		return length;
	}

	/**
	 * Clears the active flag on every active row, leaving no active medium until one is activated.
	 */
	private void closeDisk() throws ArchiveException {
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("update media set active=? where active=?");
			qh.setBoolean(1, false);
			qh.setBoolean(2, true);
			qh.executeUpdate();
		}
		catch (SQLException e) {
			throw new ArchiveException("sql exception clearing actives: "
					+ e.getMessage());
		}
		finally {
			if (qh != null) {
				qh.close();
			}
		}

	}

	/**
	 * Sets state, label and free space together so the three always describe the same pass.
	 */
	private void updateSystemBean(SystemBean sys, String state,
			String label, double free) {
		log.debug("updating dvd state to " + state + " [" + label + "] " + free);
		sys.setDvdState(state);
		sys.setDvdLabel(label);
		sys.setDvdFreeSpace(free);
	}

	/**
	 * Integer division rounds down to whole 100,000 KB units before the division by 10. For
	 * example, kbused 1,250,000 gives 2,750,000 / 100,000 = 27, which becomes 2.7.
	 */
	private double diskfree(int kbused) {
		return ((double)((4000000 - kbused) / 100000)) / 10;

	}

}
