/*
 * Migrates a recorder's data from the MSDE (SQL Server) database into Postgres, driven by a
 * persisted progress setting so that a restart resumes at the right phase. Phase 0 copies
 * configuration (media, tars, users, settings, station ranges) row by row as upserts, retrying
 * with a growing pause until it succeeds. Phase 1 copies calls in a background daemon thread,
 * working downward from the lowest Inum already in Postgres in batches of up to 100, each batch in
 * its own transaction. The Inum bounds found by the probe methods are kept in fields that the
 * import steps then read. Progress is set to 2 only once every batch has been copied.
 */
package com.velvorix.cscm.database;

import com.velvorix.cscm.admin.SettingInteger;
import com.velvorix.cscm.service.CSCMProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CSIPOUpgrader {
	private static final Logger log = Logger.getLogger(CSIPOUpgrader.class);
	/**
	 * Persisted phase marker read by the constructor: 0 means configuration still to import, 1
	 * means calls still to import, 2 means done; other values do nothing.
	 */
	private SettingInteger upgradeprogress;
	private Level oldloglevel;
	/** If lowestInumInPG < 0, no calls have been imported into Postgres yet */
	private long lowestInumInPG = -1;
	/** The highest Inum in MSDE. */
	private long highestInumInMSDE = -1;
	/** The lowest Inum in MSDE. Checked because the recorder serial number may have
	 * been changed. */
	private long lowestInumInMSDE = -1;
	/**
	 * Helpers shared by importConfig and importAllCalls; importConfig closes and clears both,
	 * while importAllCalls hands the MSDE helper to the import thread on success.
	 */
	MSDEQueryHelper msdeqh;
	CSCMQueryHelper pgqh;
	
	public CSIPOUpgrader() {
		// Retry pause in seconds, doubled after each failure and capped at 60, so waits run 10,
		// 20, 40, 60, 60 and so on.
		int backoff = 10;
		upgradeprogress = new SettingInteger("csipo.upgradeprogress", 0, 0, 10);
		switch (upgradeprogress.getIntValue()) {
			// Currently in phase I setup.  Need to import all users, medias,
			// tars, settings, ranges etc.
			case 0:
				log.warn("7.2 to 7.8 upgrade phase I in progress. Importing configuration detail.");
				// Blocks the constructor until configuration imports, since phase II depends on
				// users, tars and the seed call being present.
				while (!importConfig()) {
					log.error("CANNOT IMPORT EXISTING CONFIGURATION DATA. PLEASE EXAMINE LOG ENTRIES ABOVE FOR ROOT CAUSE. Retrying in " + backoff + "secs.");
					try {
						Thread.sleep(1000L * (long)backoff);
					} catch (InterruptedException e) {}
					backoff *= 2;
					if (backoff > 60) backoff = 60;
				}
				upgradeprogress.setIntValue(1, null);
			case 1:
				log.warn("7.2 to 7.8 upgrade phase II in progress. Importing calls. May take some time.");
				// Returns as soon as the thread is started; progress moves to 2 only when that
				// thread finishes every batch.
				importAllCalls();
				break;
			case 2:
				log.info("7.2 to 7.8 upgrade completed. You may remove 'csipo.upgrade=true' from csipo.properties before next restart.");
				break;
		}
	}
	
	/**
	 * Returns false if the MSDE probe or any import step fails, and the caller then retries; the
	 * upserts make a repeat run update rows rather than insert duplicates, except for the single
	 * seed call.
	 */
	private boolean importConfig() {
        boolean doneok = true;
		// Log output is raised for the whole import and put back in the finally block even when an
		// exception is thrown.
		boostLogLevel();
        try {
        	msdeqh = new MSDEQueryHelper();
        	pgqh = new CSCMQueryHelper();
        	doneok = getHighestInuminMSDE(msdeqh);
        	if (doneok) {
        		importMedia(pgqh, msdeqh);
        		importTars(pgqh, msdeqh);
        		importUsers(pgqh, msdeqh);
        		importSettings(pgqh, msdeqh);
        		importStnRanges(pgqh, msdeqh);
            	getLowestInuminPG(pgqh);
            	// If need to import all calls, just go ahead and import only
            	// the last call.  Else, we're going to need to import the
            	// calls in a background thread, so skip this entirely.
            	if (lowestInumInPG < 0) doneok = importCalls(msdeqh, highestInumInMSDE, highestInumInMSDE+1);
        	}
		}
		catch (Exception e) {
			log.error("Exception in importConfig: ", e);
			doneok = false;
		}
		finally {
			if ((msdeqh != null)) {
				msdeqh.close();
				msdeqh = null;
			}
			if ((pgqh != null)) {
				pgqh.close();
				pgqh = null;
			}
			restoreLogLevel();
		}
        return doneok;
	}
	
	private void importAllCalls() {
        boolean doneok = true;
		try {
	        msdeqh = new MSDEQueryHelper();
	        pgqh = new CSCMQueryHelper();
        	// The three probes run in order and each runs only if the one before succeeded,
        	// because the thread needs all three bounds.
        	doneok = getLowestInuminPG(pgqh);
        	if (doneok) doneok = getHighestInuminMSDE(msdeqh);
        	if (doneok) doneok = getLowestInuminMSDE(msdeqh);
        	if (doneok) {
        		// Import in background thread to avoid tying up admin user during
        		// what can be a fairly lengthy import
        		Thread importthread = new Thread(new ImporterThread(msdeqh, lowestInumInMSDE, lowestInumInPG), "Call Import");
        		// A daemon thread does not keep the JVM alive, so a shutdown can stop the import
        		// between batches; progress stays at 1 and the next start resumes.
        		importthread.setDaemon(true);
        		// Priority 3 is below the normal thread priority of 5, so request handling is
        		// favoured over the import.
        		importthread.setPriority(3);
        		importthread.start();
        	}
        	else log.error("Unable to import call details. See earlier messages.");
		}
		catch (SQLException e) {
			log.error("Exception in importConfig: ", e);
		}
		finally {
			// The helpers are closed only on failure; on success the MSDE helper now belongs to
			// the running thread, which closes it itself.
			if (!doneok) {
				if (msdeqh != null) msdeqh.close();
				if (pgqh != null) pgqh.close();
			}
		}
	}
	
	/**
	 * Copies calls from the newest down to the oldest, calling the outer importCalls so each batch
	 * gets its own Postgres connection and commit.
	 */
	private class ImporterThread implements Runnable {
		MSDEQueryHelper msdeqh;
		long highestinum;
		long lowestinum;
		
		public ImporterThread(MSDEQueryHelper msdeqh, long lowestinum, long highestinum) {
			this.msdeqh = msdeqh;
			this.highestinum = highestinum;
			this.lowestinum = lowestinum;
		}
		
		public void run() {
			try {
				// With lowestinum 500 and highestinum 730 the batches are [630,730), [530,630) and
				// [500,530), after which highestinum is 500 and the loop ends.
				while (highestinum > lowestinum) {
					long lowestthistime = highestinum - 100; // up to 100 calls at a time
					if (lowestthistime < lowestinum) lowestthistime = lowestinum;
					// A batch that fails is logged by importCalls and returns false. The import then
					// stops with progress left at 1, so it resumes from that batch on the next start.
					if (!importCalls(msdeqh, lowestthistime, highestinum)) return;
					Thread.sleep(100L); // slight pause between batches
					highestinum = lowestthistime;
				}
				log.info("CALL IMPORT COMPLETE. You may now remove the ContactStore MSDE");
				// Reached only when the loop finishes without a failed batch or an exception,
				// which is what lets a restart go to the completion message instead of
				// re-importing.
				upgradeprogress.setIntValue(2, null);
 			}
			catch (Exception e) {
				log.error("Exception importing calls:", e);
			}
			finally {
				// The thread closes the MSDE helper whether it finished, stopped on a failed
				// batch, or threw.
				if (msdeqh != null) msdeqh.close();
			}
		}
	}
	
	/** 
	 * Copies calls, owners, parties and archive queue entries from MSDE into Postgres.
	 * @param lowestinum Low Inum value is *INCLUDED* for import!
	 * @param highestinum High Inum value is *NOT* included for import!
	 * @return true if the calls were imported
	 */
	private boolean importCalls(MSDEQueryHelper msdeqh, long lowestinum, long highestinum) throws Exception {
		// A separate connection from the Postgres pool is used so the four tables for the batch
		// can be committed together.
		Connection conn = CSCMQueryHelper.getDataSource().getConnection();
		try {
			// With auto-commit off, nothing from this batch is committed unless every insert below
			// succeeds and commit is reached.
			conn.setAutoCommit(false);
			msdeqh.prepareStatement("select * from calls where (inum>=?) and (inum<?)");
			msdeqh.setLong(1, lowestinum);
			msdeqh.setLong(2, highestinum);
			ResultSet rscalls = msdeqh.executeQuery();
			PreparedStatement callstmt = conn.prepareStatement("insert into calls values (?,?,?,?,?,?,?,?,?,?,?)");
			// The range is logged once and only if the batch has at least one call, so empty
			// ranges stay silent.
			boolean reported = false;
			while (rscalls.next()) {
				if (!reported) {
					log.info("Importing calls from " + lowestinum + " to " + (highestinum - 1));
					reported = true;
				}
				callstmt.setLong(1, rscalls.getLong("inum"));
				callstmt.setTimestamp(2, rscalls.getTimestamp("startedat"));
				callstmt.setFloat(3, rscalls.getFloat("duration"));
				callstmt.setInt(4, rscalls.getInt("recmodeid"));
				callstmt.setLong(5, rscalls.getLong("callid"));
				// The source column is read as a short and widened to int for the insert.
				callstmt.setInt(6, rscalls.getShort("direction"));
				callstmt.setString(7, rscalls.getString("svcnum"));
				callstmt.setString(8, rscalls.getString("svcname"));
				callstmt.setInt(9, rscalls.getInt("tarid"));
				// Columns 10 and 11 are filled with the fixed values 0 and 1 rather than copied
				// from MSDE.
				callstmt.setLong(10, 0);
				callstmt.setInt(11, 1);
				callstmt.execute();
			}
			// Owners, parties and archive queue rows are selected with the same half-open Inum
			// range, so each one lands in the same batch as its call.
			msdeqh.prepareStatement("select * from owners where (inum>=?) and (inum<?)");
			msdeqh.setLong(1, lowestinum);
			msdeqh.setLong(2, highestinum);
			ResultSet rsowners = msdeqh.executeQuery();
			PreparedStatement ownerstmt = conn.prepareStatement("insert into owners values (?,?)");
			while (rsowners.next()) {
				ownerstmt.setLong(1, rsowners.getLong("inum"));
				ownerstmt.setString(2, rsowners.getString("owner"));
				ownerstmt.execute();
			}
			msdeqh.prepareStatement("select * from parties where (inum>=?) and (inum<?)");
			msdeqh.setLong(1, lowestinum);
			msdeqh.setLong(2, highestinum);
			ResultSet rsparties = msdeqh.executeQuery();
			PreparedStatement ptystmt = conn.prepareStatement("insert into parties values (?,?,?,?,?,?,?,?)");
			while (rsparties.next()) {
				ptystmt.setLong(1, rsparties.getLong("inum"));
				ptystmt.setInt(2, rsparties.getShort("id"));
				ptystmt.setTimestamp(3, rsparties.getTimestamp("startedat"));
				ptystmt.setFloat(4, rsparties.getFloat("duration"));
				ptystmt.setString(5, rsparties.getString("partynumber"));
				ptystmt.setString(6, rsparties.getString("partyname"));
				ptystmt.setString(7, rsparties.getString("agentid"));
				ptystmt.setString(8, rsparties.getString("agentname"));
				ptystmt.execute();
			}
			msdeqh.prepareStatement("select * from archivequeue where (inum>=?) and (inum<?)");
			msdeqh.setLong(1, lowestinum);
			msdeqh.setLong(2, highestinum);
			ResultSet rsarch = msdeqh.executeQuery();
			PreparedStatement archstmt = conn.prepareStatement("insert into archivequeue values (?)");
			while (rsarch.next()) {
				archstmt.setLong(1, rsarch.getLong("inum"));
				archstmt.execute();
			}
			conn.commit();
			return true;
		}
		catch (Exception e) {
			log.error("Exception importing calls", e);
			return false;
		}
		finally {
			if (conn != null) conn.close();
		}
	}
		
	private void importUsers(CSCMQueryHelper pgqh, MSDEQueryHelper msdeqh) throws Exception {
		msdeqh.prepareStatement("select * from users order by userid asc");
		ResultSet rs = msdeqh.executeQuery();
		log.info("Importing users' details");
		// Export permission is not read from MSDE; it comes from these properties, defaulting to
		// true for admins and false for others.
		boolean adminmayreplay = CSCMProperties.getBoolean("replay.export.admin", true);
		boolean nonadminmayreplay = CSCMProperties.getBoolean("replay.export.all", false);
		while (rs.next()) {
			// Users are matched on username, so an existing Postgres user is updated instead of
			// duplicated.
			pgqh.prepareStatement("select * from users where username=?");
			pgqh.setString(1, rs.getString("username"));
			ResultSet existing = pgqh.executeQuery();
			boolean isadmin = rs.getBoolean("admin");
			if (existing.next()) {
				pgqh.prepareStatement("update users set password=?, comment=?, role=?, mayexport=? where username=?");
				pgqh.setString(1, rs.getString("password"));
				pgqh.setString(2, rs.getString("comment"));
				// The MSDE admin flag maps to role 1, and every other user gets role 3.
				pgqh.setInt(3, isadmin? 1 : 3);
				pgqh.setBoolean(4, isadmin? adminmayreplay : nonadminmayreplay);
				pgqh.setString(5, rs.getString("username"));
			}
			else {
				pgqh.prepareStatement("insert into users (username, password, comment, role, mayexport) values (?,?,?,?,?)");
				pgqh.setString(1, rs.getString("username"));
				pgqh.setString(2, rs.getString("password"));
				pgqh.setString(3, rs.getString("comment"));
				pgqh.setInt(4, isadmin? 1 : 3);
				pgqh.setBoolean(5, isadmin? adminmayreplay : nonadminmayreplay);
			}
			pgqh.execute();
		}
	}
	
	private void importSettings(CSCMQueryHelper pgqh, MSDEQueryHelper msdeqh) throws Exception {
		// The database.version row is left out so the Postgres schema version is not overwritten
		// by the MSDE one.
		msdeqh.prepareStatement("select * from settings where settingkey <> 'database.version'");
		ResultSet rs = msdeqh.executeQuery();
		log.info("Importing settings");
		while (rs.next()) {
			pgqh.prepareStatement("select * from settings where settingkey=?");
			String key = rs.getString("settingkey");
			// The storage path setting is stored under the key calls.path in Postgres; the lookup,
			// update and insert all use the renamed key.
			if (key.equals("calls.storagepath")) key = "calls.path";
			pgqh.setString(1, key);
			ResultSet existing = pgqh.executeQuery();
			if (existing.next()) {
				pgqh.prepareStatement("update settings set value=? where settingkey=?");
				pgqh.setString(1, rs.getString("value"));
				pgqh.setString(2, key);
			}
			else {
				pgqh.prepareStatement("insert into settings values (?,?)");
				pgqh.setString(1, key);
				pgqh.setString(2, rs.getString("value"));
			}
			pgqh.execute();
		}
	}
	
	private void importStnRanges(CSCMQueryHelper pgqh, MSDEQueryHelper msdeqh) throws Exception {
		msdeqh.prepareStatement("select * from stnranges order by stnrangeid asc");
		ResultSet rs = msdeqh.executeQuery();
		log.info("Importing station range details");
		while (rs.next()) {
			// A range is matched on pool, base and digit count together, so only size and comment
			// are updated on a match.
			pgqh.prepareStatement("select * from stnranges where pool=? and base=? and numdigits=?");
			pgqh.setString(1, rs.getString("pool"));
			// Base and size are read as int and bound as long for the Postgres columns.
			pgqh.setLong(2, rs.getInt("base"));
			pgqh.setInt(3, rs.getInt("numdigits"));
			ResultSet existing = pgqh.executeQuery();
			if (existing.next()) {
				pgqh.prepareStatement("update stnranges set size=?, comment=? where pool=? and base=? and numdigits=?");
				pgqh.setLong(1, rs.getInt("size"));
				pgqh.setString(2, rs.getString("comment"));
				pgqh.setString(3, rs.getString("pool"));
				pgqh.setLong(4, rs.getInt("base"));
				pgqh.setInt(5, rs.getInt("numdigits"));
			}
			else {
				pgqh.prepareStatement("insert into stnranges (pool, base, size, comment, numdigits) values (?,?,?,?,?)");
				pgqh.setString(1, rs.getString("pool"));
				pgqh.setLong(2, rs.getInt("base"));
				pgqh.setLong(3, rs.getInt("size"));
				pgqh.setString(4, rs.getString("comment"));
				pgqh.setInt(5, rs.getInt("numdigits"));
			}
			pgqh.execute();
		}
	}
	
	private void importMedia(CSCMQueryHelper pgqh, MSDEQueryHelper msdeqh) throws Exception {
		msdeqh.prepareStatement("select * from media");
		ResultSet rs = msdeqh.executeQuery();
		log.info("Importing DVD Media details");
		while (rs.next()) {
			// Media rows are matched by id, keeping the MSDE id so references to it stay valid.
			pgqh.prepareStatement("select * from media where id=?");
			pgqh.setInt(1, rs.getInt("id"));
			ResultSet existing = pgqh.executeQuery();
			if (existing.next()) {
				pgqh.prepareStatement("update media set created=?, active=?, root=? where id=?");
				pgqh.setTimestamp(1, rs.getTimestamp("created"));
				pgqh.setBoolean(2, rs.getBoolean("active"));
				pgqh.setString(3, rs.getString("root"));
				pgqh.setInt(4, rs.getInt("id"));
			}
			else {
				pgqh.prepareStatement("insert into media values (?,?,?,?)");
				pgqh.setInt(1, rs.getInt("id"));
				pgqh.setTimestamp(2, rs.getTimestamp("created"));
				pgqh.setBoolean(3, rs.getBoolean("active"));
				pgqh.setString(4, rs.getString("root"));
			}
			pgqh.execute();
		}
	}
	
	private void importTars(CSCMQueryHelper pgqh, MSDEQueryHelper msdeqh) throws Exception {
		msdeqh.prepareStatement("select * from tars");
		ResultSet rs = msdeqh.executeQuery();
		pgqh.prepareStatement("insert into tars values (?,?,?,?)");
		log.info("Importing TAR file details");
		while (rs.next()) {
			// TAR rows are matched on tarid, the key call rows reference through their tarid
			// column.
			pgqh.prepareStatement("select * from tars where tarid=?");
			pgqh.setInt(1, rs.getInt("tarid"));
			ResultSet existing = pgqh.executeQuery();
			if (existing.next()) {
				pgqh.prepareStatement("update tars set id=?, tcreated=?, kbytes=? where tarid=?");
				pgqh.setInt(1, rs.getInt("id"));
				pgqh.setTimestamp(2, rs.getTimestamp("tcreated"));
				pgqh.setInt(3, rs.getInt("kbytes"));
				pgqh.setInt(4,  rs.getInt("tarid"));
			}
			else {
				pgqh.prepareStatement("insert into tars values (?,?,?,?)");
				pgqh.setInt(1, rs.getInt("tarid"));
				pgqh.setInt(2, rs.getInt("id"));
				pgqh.setTimestamp(3, rs.getTimestamp("tcreated"));
				pgqh.setInt(4, rs.getInt("kbytes"));
			}
			pgqh.execute();
		}
	}
	
	/**
	 * Raises the whole "com.velvorix" logger tree to DEBUG while the import runs. The previous level,
	 * which may be null (inherited), is restored by restoreLogLevel.
	 */
	private void boostLogLevel() {
		Logger swhhlog = Logger.getLogger("com.velvorix");
		oldloglevel = swhhlog.getLevel();
		swhhlog.setLevel(Level.toLevel("DEBUG", oldloglevel));
	}

	private void restoreLogLevel() {
		Logger swhhlog = Logger.getLogger("com.velvorix");
		swhhlog.setLevel(oldloglevel);
	}
	
	/**
	 * Leaves highestInumInMSDE at -1 when MSDE has no calls but still returns true; false means
	 * only that the query threw.
	 */
	private boolean getHighestInuminMSDE(MSDEQueryHelper qh) {
        try {
                qh.prepareStatement("select top 1 inum from calls order by inum desc ");
                ResultSet rs = qh.executeQuery();
                if (rs.next()) {
                        highestInumInMSDE = rs.getLong("inum");
                        log.info("Highest INum in MSDE DB = " + highestInumInMSDE);
                }
                return true;
        }
        catch (Exception e) {
                log.error("Exception checking highest Inum in MSDE", e);
        }
        return false;
	}
	
	private boolean getLowestInuminMSDE(MSDEQueryHelper qh) {
        try {
                qh.prepareStatement("select top 1 inum from calls order by inum asc ");
                ResultSet rs = qh.executeQuery();
                if (rs.next()) {
                        lowestInumInMSDE = rs.getLong("inum");
                        log.info("Lowest INum in MSDE DB = " + lowestInumInMSDE);
                        // Inums more than a billion apart mean the MSDE holds two serial-number
                        // ranges, so only the newest is imported.
                        if (highestInumInMSDE - lowestInumInMSDE > 1000000000) {
                        	log.warn("Recorder Serial number has been changed after some recordings were made. "
                        			+"Only importing since last change.");
                        	// Integer division rounds down to a whole billion, so a highest of
                        	// 3000000123 gives a lowest of 3000000000.
                        	lowestInumInMSDE = highestInumInMSDE / 1000000000 * 1000000000;
                        }
                }
                return true;
        }
        catch (Exception e) {
                log.error("Exception checking lowest Inum in MSDE", e);
        }
        return false;
	}

	private boolean getLowestInuminPG(CSCMQueryHelper qh) {
        try {
                // Stays -1 when Postgres has no calls, which importConfig reads as the signal to
                // seed the newest call.
                qh.prepareStatement("select inum from calls order by inum asc limit 1");
                ResultSet rs = qh.executeQuery();
                if (rs.next()) {
                        lowestInumInPG = rs.getLong("inum");
                        log.info("Lowest INum in Postgres DB = " +lowestInumInPG);
                }
                return true;
        }
        catch (Exception e) {
                log.error("Exception checking lowest Inum in PG", e);
        }
        return false;
	}
}
