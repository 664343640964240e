package com.velvorix.util.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * One database connection with one current statement. Subclasses set the connection; the
 * result set of the current statement stays valid until the next prepare, execute or close.
 */
public class QueryHelper {

	private static Logger log = Logger.getLogger(QueryHelper.class);

	protected Connection conn = null;
	private PreparedStatement pstmt = null;
	private Statement stmt = null;
	private ResultSet rs = null;

	public QueryHelper() {
	}

	/** Closes the current statement and its result set, if any. */
	private void closeStatements() {
		try {
			// The result set is closed before its statement. Each close has its own try, so one
			// failure does not skip the others.
			if (rs != null) rs.close();
		} catch (SQLException e) {
			log.debug("closing result set: " + e.getMessage());
		}
		try {
			if (pstmt != null) pstmt.close();
		} catch (SQLException e) {
			log.debug("closing statement: " + e.getMessage());
		}
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			log.debug("closing statement: " + e.getMessage());
		}
		// The fields are cleared even when a close failed, so a later call does not close the same
		// objects again.
		rs = null;
		pstmt = null;
		stmt = null;
	}

	public void prepareStatement(String sql) throws SQLException {
		closeStatements();
		pstmt = conn.prepareStatement(sql);
	}

	public void setString(int index, String value) throws SQLException {
		// A null string is bound as an SQL NULL of type VARCHAR instead of going to setString.
		if (value == null) pstmt.setNull(index, Types.VARCHAR);
		else pstmt.setString(index, value);
	}

	public void setInt(int index, int value) throws SQLException {
		pstmt.setInt(index, value);
	}

	public void setLong(int index, long value) throws SQLException {
		pstmt.setLong(index, value);
	}

	public void setBoolean(int index, boolean value) throws SQLException {
		pstmt.setBoolean(index, value);
	}

	public void setFloat(int index, float value) throws SQLException {
		pstmt.setFloat(index, value);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		pstmt.setTimestamp(index, value);
	}

	/** Runs the prepared statement. */
	public ResultSet executeQuery() throws SQLException {
		// Only the result set is closed here. The prepared statement and its bound parameters are
		// kept, so the same query can run again.
		if (rs != null) rs.close();
		rs = pstmt.executeQuery();
		return rs;
	}

	/** Runs a plain statement on the same connection. */
	public ResultSet executeQuery(String sql) throws SQLException {
		closeStatements();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);
		return rs;
	}

	public int executeUpdate() throws SQLException {
		return pstmt.executeUpdate();
	}

	public boolean execute() throws SQLException {
		return pstmt.execute();
	}

	/** Runs a plain statement on the same connection. */
	public boolean execute(String sql) throws SQLException {
		// Closing first also drops any prepared statement. The setters and the no-argument execute
		// methods then need a new prepareStatement.
		closeStatements();
		stmt = conn.createStatement();
		return stmt.execute(sql);
	}

	/** Closes the statements and hands the connection back; may be called more than once. */
	public void close() {
		closeStatements();
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			log.debug("closing connection: " + e.getMessage());
		}
		// Cleared so that a second close has no connection left to close.
		conn = null;
	}
}
