package com.velvorix.cscm.database;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.QueryHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/** Methods to vacuum the database, either table by table with pauses
 * in between, or all at once.
 */
public class Vacuumer {
	public static Logger log = Logger.getLogger(Vacuumer.class);
	
	/**
	 * Cut-down vacuum just for the calls, parties & owners tables,
	 * the configuration history, the alarm log records, the job queue and the udfs
	 * @param reindex If true, does a REINDEX after each VACUUM.
	 * 		Useful if the indexes are very fragmented
	 */
	public static void normalVacuum(boolean reindex) {
		CSCMQueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			vacTable("calls", true, qh, reindex);
			vacTable("alarms", false, qh, reindex);
			vacTable("parties", true, qh, reindex);
			vacTable("confighistory", false, qh, reindex);
			vacTable("owners", true, qh, reindex);
			vacTable("jobqueue", false, qh, reindex);
			vacTable("udfs", false, qh, reindex);
		}
		catch (SQLException e) {
			log.error("SQL Exception doing vacuum: " + e.getMessage());
		}
		finally {
			if (qh != null) qh.close();
		}
	}
	
	private static void vacTable(String table, boolean analyse, QueryHelper qh, boolean reindex) throws SQLException {
			// Collects garbage before and after each step to keep JVM memory low during long
			// maintenance runs.
			System.gc();
			StringBuffer sb = new StringBuffer("vacuum ");
			// Only the call, party and owner tables get "analyze", which also refreshes planner
			// statistics.
			if (analyse) sb.append("analyze ");
			sb.append(table);
			String cmd = sb.toString();
			long start = System.currentTimeMillis();
			log.info("executing " + cmd);
			// Table names are joined straight into the SQL. They come only from the constant names
			// in normalVacuum.
			qh.execute(cmd);
			log.info("...finished. " + cmd + " took " + (System.currentTimeMillis()-start) + " ms");
			System.gc();
			if (reindex) {
				sb = new StringBuffer("reindex table ");
				sb.append(table);
				cmd = sb.toString();
				start = System.currentTimeMillis();
				log.info("executing " + cmd);
				qh.execute(cmd);
				log.info("...finished. " + cmd + " took " + (System.currentTimeMillis()-start) + " ms");
			}
			// Pause before the next table
			try { Thread.sleep(30000);} catch (InterruptedException e) {}
			System.gc();

	}
	
	/** Complete vacuum using superuser credentials. 
	 * Does a vacuum-analyze of the whole database.  Can take a long time. May hold up
	 * other users of the database */
	public static boolean completeVacuum() {
		Connection conn = null;
		Statement stmt = null;
		try {
			log.info("Starting complete vacuum...");
			String password = CSCMProperties.getInstance().getProperty("postgres.password", "POSTGRES_PASSWORD_PLACEHOLDER");
			// Connects directly to local port 6432 as the "postgres" superuser rather than through
			// the pool, because a database-wide vacuum needs those rights.
			conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:6432/eware", "postgres", password);
			stmt = conn.createStatement();
			stmt.execute("vacuum analyze");
			log.info("...done");
			return true;
		}
		catch (SQLException e) {
			log.error("Exception executing vacuum: " + e.getMessage());
			return false;
		}
		finally {
			if (stmt != null)
				try { stmt.close(); } catch (SQLException e) { log.error("Exception closing vacuum statement: " + e.getMessage()); }
			if (conn != null)
				try { conn.close(); } catch (SQLException e) {log.error("Exception closing vacuum connection: " + e.getMessage()); }
		}
	}
}
