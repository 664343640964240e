/*
 * Connects this recorder to the external media and calls SQL Server databases. Static helpers
 * decide whether the feature is on and queue recordings for later handling. The constructor loads
 * the JDBC driver and works out the local host name and licence serial number. prepare then
 * follows a chain of site-database lookups: this recorder's system id, then its contact platform
 * database id, then that database's server and name. It opens mediaConn, and callsConn when asked.
 * findDevice and createDevice depend on mediaConn and systemId, so prepare must run before them,
 * as both subclasses' constructors do. finalize closes whichever connections are open.
 */
package com.velvorix.cscm.eware;

import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.QueryHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class BaseEwareHelper {

	private static Logger log = Logger.getLogger(BaseEwareHelper.class);

	/**
	 * Passed as SystemTypeId in prepare, so only capture platform rows of this type match the
	 * local machine name.
	 */
	public static final String CS_TYPE_ID = "{F9F256B4-7805-4651-B0B7-5AD6E0DA9804}";

	/**
	 * Enabled exactly when getSiteServer returns a non-null server.
	 */
	public static boolean isEwareEnabled() {
		return getSiteServer() != null;
	}

	public static String getSiteServer() {
		String cdb = SystemBean.getInstance().getCentralReplayServer();
		// A value containing a colon counts as not set. For example, "dbhost" is returned as is,
		// while "dbhost:1433" gives null and so disables the feature.
		return (cdb == null || cdb.indexOf(":") != -1) ? null : cdb;
	}

	/**
	 * Inserts an ewarequeue row with function code 1 and the inum as its parameter. Does nothing
	 * when disabled. SQL errors are only logged, so the caller never sees a failure.
	 */
	public static void queueForEware(long inum) {
		if(isEwareEnabled()) {
			QueryHelper qh = null;
			try {
				qh = new CSCMQueryHelper();
				qh.prepareStatement("insert into ewarequeue (function, param) values(?, ?)");
				qh.setInt(1, 1);
				qh.setLong(2, inum);
				qh.executeUpdate();
			}
			catch(SQLException e) {
				log.error("SQLException queuing for eWare " + e.getMessage());
			}
			finally {
				// qh stays null if the constructor threw, so only a helper that was actually
				// created is closed.
				if(qh != null) {
					qh.close();
				}
			}
		}
	}

	// representation of 'this' instance
	protected String localName = null;
	/**
	 * Taken from the licence; EwareHelper names its disk media localName + "_" + serialNumber.
	 */
	protected int serialNumber;
	protected Connection mediaConn;
	protected Connection callsConn;
	protected GUID systemId = null;
	/**
	 * Set by findDevice or createDevice; mediaID below is only set by subclasses.
	 */
	protected GUID deviceID = null;
	protected GUID mediaID = null;

	/**
	 * Constructor.
	 */
	public BaseEwareHelper() throws SQLException {

		// set up the connection details

		String dbclass = getProp("eware.class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// The driver named by eware.class, or the SQL Server driver by default, is loaded
		// reflectively. Any failure becomes an SQLException, and the real cause appears only in
		// the log.
		try {
			Class.forName(dbclass).newInstance();
		}
		catch(Exception e) {
			log.error(e.getClass().getName() + " exception getting eware connection class: " + e.getMessage());
			throw new SQLException("class.forname error");
		}

		// Falls back to an empty name if the host cannot be resolved; eware.recorderhostname
		// overrides either value.
		try {
			localName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(UnknownHostException e) {
			localName = "";
		}
		localName = getProp("eware.recorderhostname", localName);
		serialNumber = SystemBean.getInstance().getLicense().getSerialnumber();
	}

	private String formSQLServerURL(String server, String db) {
		StringBuffer sqlconn = new StringBuffer(getProp("eware.sqlservertype", "jdbc:sqlserver"));
		sqlconn.append("://");
		sqlconn.append(server);
		int port = CSCMProperties.getInt("eware.sqlserverport", 1433);
		sqlconn.append(":");
		sqlconn.append(port);
		sqlconn.append(";DatabaseName=");
		sqlconn.append(db);
		log.debug("Connecting to SQL server with " + sqlconn.toString());
		return sqlconn.toString();
	}

	/**
	 * Uses the ewareuser and ewarepassword settings from "mtce" for every connection. Each lookup
	 * step throws SQLException when it finds no row.
	 */
	protected void prepare(boolean needsCallsConn) throws SQLException {

		// First get the CSCS details from the database

		Settings mtcesettings = SystemBean.getInstance().getSettings("mtce");
		String user = mtcesettings.get("ewareuser").getValue();
		String password = mtcesettings.get("ewarepassword").getValue();

		String server = getSiteServer();

		Connection siteConn = DriverManager.getConnection(formSQLServerURL(server, "EyretelSite"), user, password);

		// Get the system Id for this recorder (its GUID)
		PreparedStatement stmt = siteConn.prepareStatement("select SystemId from SystemCapturePlatformView where LOWER(MachineName)=? and SystemTypeId=?");
		// Both sides are lower-cased, so the machine name match ignores case.
		stmt.setString(1, localName.toLowerCase());
		stmt.setString(2, CS_TYPE_ID);
		ResultSet rs = stmt.executeQuery();
		try {
			if(!rs.next()) {
				throw new SQLException("capture platform missing for " + localName.toLowerCase());
			}
			systemId = new GUID(rs.getString(1));
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			rs.close();
			stmt.close();
		}
		log.info("CS system id is " + systemId.toString());

		// Using this system Id, find the contact platform server id (its GUID)
		// This is a horrid daisy chain of ids where each database has scope over its contents
		stmt = siteConn.prepareStatement("select ConfigPropertyValue from ConfigProperty cp, ConfigGroup cg, ConfigOwner co where cp.ConfigGroupID = cg.ConfigGroupID and cg.ConfigOwnerID = co.ConfigOwnerID and co.SystemID = ? and cg.ConfigGroupName = ? and cp.ConfigPropertyName = ?");
		stmt.setString(1, systemId.toString());
		stmt.setString(2, "General");
		stmt.setString(3, "ContactPlatformDatabaseSystemID");
		GUID dbId = null;
		rs = stmt.executeQuery();
		try {
			if(!rs.next()) {
				throw new SQLException("capture platform database missing");
			}
			dbId = new GUID(rs.getString(1));
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			rs.close();
			stmt.close();
		}
		log.info("CS database server system id is " + dbId.toString());

		// Now find the name of the database server and database name for the records and calls.
		stmt = siteConn.prepareStatement("select DBServerName, DBName, SystemTypeName from SystemSQLServerView where SystemID=?");
		stmt.setString(1, dbId.toString());
		rs = stmt.executeQuery();
		String dbServer = null;
		String dbName = null;
		try {
			if(!rs.next()) {
				throw new SQLException("not db details for cs database");
			}
			// pick up the server that we're looking for
			dbServer = rs.getString(1);
			dbName = rs.getString(2);
			// Only a system whose type is "Contact Platform Database", ignoring case, is accepted
			// as the media and calls database.
			if(!rs.getString(3).equalsIgnoreCase("Contact Platform Database")) {
				throw new SQLException("eware database not correct type");
			}
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			rs.close();
			stmt.close();
		}
		log.info("media db server is " + dbServer);
		siteConn.close();

		// When eware.forcesameserver is true, the site server replaces the looked-up server; the
		// database names are unchanged.
		if(CSCMProperties.getBoolean("eware.forcesameserver", false)) {
			dbServer = getSiteServer();
		}

		// now prepare the connection we actually want to use

		mediaConn = DriverManager.getConnection(formSQLServerURL(dbServer, "Media"), user, password);

		// Without this flag callsConn stays null. EwareHelper passes true and ArchiveEwareHelper
		// passes false.
		if(needsCallsConn) {
			// now prepare the call details connection
			log.info("calls db name is " + dbName);
			callsConn = DriverManager.getConnection(formSQLServerURL(dbServer, dbName), user, password);
		}
	}

	/**
	 * Returns true and sets deviceID only when a storage device with exactly this name exists;
	 * deviceID is left untouched otherwise.
	 */
	protected boolean findDevice(String deviceName) throws SQLException {
		// now find or create device details
		PreparedStatement stmt = mediaConn.prepareStatement("select StorageDeviceID from StorageDeviceViewV3 where StorageDeviceName = ?");
		stmt.setString(1, deviceName);
		ResultSet rs = stmt.executeQuery();
		try {
			if(rs.next()) {
				// device exists
				deviceID = new GUID(rs.getString(1));
				log.info("found device id for " + deviceName + "=" + deviceID.toString());
				return true;
			}
			log.info("device id does not exist yet for " + deviceName);
			return false;
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			rs.close();
			stmt.close();
		}
	}

	protected void createDevice(String deviceName, String localPath, String share, String type) throws SQLException {
		// Registers the device through a stored procedure. Output parameter 8 holds the new device
		// id, which becomes deviceID. The return status in parameter 1 is registered but not
		// examined. Needs systemId, so prepare must have run.
		CallableStatement stmt = mediaConn.prepareCall("{?=call RegisterStorageDeviceV3(?,?,?,?,?,?,?,?,?,?,?)}");
		stmt.setString(2, deviceName);				// device name
		stmt.setString(3, localName);
		stmt.setString(4, localPath);
		// name of network mount point
		stmt.setString(5, share);
		stmt.setString(6, type);
		stmt.setInt(7 , 0);							// cleaning cycles
		stmt.setInt(9 , 0);							// max read
		stmt.setInt(10, 0);							// max reads remaining
		stmt.setInt(11, 1);
		stmt.setString(12, systemId.toString());
		stmt.registerOutParameter(1, Types.INTEGER);		// return value (0 or 1)
		stmt.registerOutParameter(8, Types.VARCHAR);		// new device id
		stmt.execute();
		deviceID = new GUID(stmt.getString(8));
		stmt.close();
		log.info("added eware device id for " + localPath + "=" + deviceID.toString());
	}

	/**
	 * Closes the connections when the object is garbage collected, so release time depends on the
	 * collector. The fields are nulled, so a second run skips them.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mediaConn != null) {
			try {
				mediaConn.close();
			}
			catch(SQLException e) {
				log.error("sql error closing eware media connection");
			}
			mediaConn = null;
		}
		if(callsConn != null) {
			try {
				callsConn.close();
			}
			catch(SQLException e) {
				log.error("sql error closing eware calls connection");
			}
			callsConn = null;
		}
	}

	/**
	 * Looks the key up in the shared CSCMProperties instance, passing def as the default.
	 */
	protected String getProp(String key, String def) {
		return CSCMProperties.getInstance().getProperty(key, def);
	}

}
