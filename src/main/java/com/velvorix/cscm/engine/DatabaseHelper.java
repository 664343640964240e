package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.eware.BaseEwareHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class provides database functions to the higher level server classes.
 */
public class DatabaseHelper
{

	/**
	 * The SQL statements for inserting a call record, party records and one
	 * or more owner records.
	 */
	private static final String INSERT_CALL = "insert into calls values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_PARTY = "insert into parties values (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_OWNER = "insert into owners values (?, ?)";

	private static final String INSERT_ARCHIVE = "insert into archivequeue values(?)";

	public static final String INSERT_EWARE = "insert into ewarequeue (function, param) values(?, ?)";
	public static final String INSERT_UDF = "insert into udfs values (?, ?, ?)";
	public static final String CREATE_UDFNAME = "insert into udfnames (udfname) values (?)";
	public static final String UDFNAME_QUERY = "select * from udfnames";
	private static final String MAX_INUM_QUERY = "select inum from calls where inum >= ? and inum < ? order by inum desc limit 1";

	/**
	 * Log4J Logger
	 */
	private static Logger log = Logger.getLogger(DatabaseHelper.class);

	/*
	 * hash map of UDF names. Key = udfname, Value = id
	 */
	private HashMap udfnames = null;

	/**
	 * Default constructor.
	 */
	public DatabaseHelper()
	{
	}

	/**
	 * If a row exists for the recording being inserted, the original row is
	 * deleted and the new row will be inserted.
	 * 
	 * @param ar
	 *            the recording object containing the call details to insert
	 */
	public int insertCall(Recording ar, boolean deletefirst)
	{
		// When deletefirst is set, any existing calls row for this inum is removed first, so a
		// re-insert does not clash with it. A failed delete is only logged and the insert still
		// goes ahead.
		if (deletefirst)
		{
			log.debug("Deleting record");
			CSCMQueryHelper qh = null;
			try
			{
				qh = new CSCMQueryHelper();
				qh.prepareStatement("delete from calls where inum=?");
				qh.setLong(1, ar.getInum());
				qh.executeUpdate();
				// qh is closed here and again in the finally block, so a second close() on the
				// same helper happens on every successful path.
				qh.close();
			}
			catch (SQLException e)
			{
				log.error("SQL Exception clearing any earlier call: " + e.getMessage());
			}
			finally
			{
				if (qh != null)
				{
					qh.close();
				}
			}
		}

		// This insert runs in its own transaction, separate from the delete above, so the delete
		// is not rolled back if the insert fails.
		return insertCall(ar);
	}

	/**
	 * This is the main method for this class, inserting all of the records
	 * required for the database. This includes one call record, one or more
	 * parties records, one or more owner records, optionally an archive queue
	 * record and optionally an ewarequeue record.
	 * 
	 * @param ar
	 *            the recording object containing the call details to insert
	 */
	public int insertCall(Recording ar)
	{
		Connection conn = null;
		PreparedStatement insCallStmt = null;
		PreparedStatement insPartStmt = null;
		PreparedStatement insOwnStmt = null;
		PreparedStatement insArcStmt = null;
		PreparedStatement insEwareStmt = null;
		PreparedStatement insUDFStmt = null;

		boolean completed = false;

		try
		{
			// Every insert below shares this connection with auto-commit off. Either all the call,
			// party, owner, archive, UDF and queue rows are committed together, or none are.
			conn = CSCMQueryHelper.getDataSource().getConnection();
			if (conn == null)
			{
				log.error("Database connection not available");
				return 0;
			}

			conn.setAutoCommit(false);

			insCallStmt = conn.prepareStatement(INSERT_CALL);
			insPartStmt = conn.prepareStatement(INSERT_PARTY);
			insOwnStmt = conn.prepareStatement(INSERT_OWNER);
			insArcStmt = conn.prepareStatement(INSERT_ARCHIVE);
			insEwareStmt = conn.prepareStatement(INSERT_EWARE);
			insUDFStmt = conn.prepareStatement(INSERT_UDF);

			RecordingParty parties[] = ar.getParties();

			// Insert the call.

			insCallStmt.setLong(1, ar.getInum());
			// ar.getStartTime() must not be null, and every party's start time must be set too. A
			// NullPointerException is not caught here, although the finally block still rolls back
			// and closes.
			insCallStmt.setTimestamp(2, new Timestamp(ar.getStartTime().getTime()));
			insCallStmt.setFloat(3, ar.getDuration());
			insCallStmt.setInt(4, ar.getRecordingTypeEnum());
			UCID ucid = ar.getUniversalcallid();
			if (ucid != null)
			{
				// A null UCID is stored as SQL NULL rather than 0.
				insCallStmt.setLong(5, ar.getUniversalcallid().longValue());
			}
			else
			{
				insCallStmt.setNull(5, Types.BIGINT);
			}
			insCallStmt.setInt(6, ar.getCallDirectionEnum());
			insCallStmt.setString(7, ar.getServiceNumber());
			insCallStmt.setString(8, ar.getServiceName());
			// column 9 is always stored as null
			insCallStmt.setNull(9, Types.INTEGER);
			insCallStmt.setLong(10, ar.getOtherInum());
			insCallStmt.setInt(11, ar.getCallParty());
			insCallStmt.executeUpdate();

			// if we need to archive this file, insert an appropriate record into the
			// archive queue.
			String device = SystemBean.getInstance().getArchivePath();

			// Archive rows are queued only when the archive path is non-blank. Whitespace alone
			// counts as not configured.
			if (device != null && device.trim().length() > 0)
			{
				insArcStmt.setLong(1, ar.getInum());
				insArcStmt.executeUpdate();
			}

			// Insert party details

			for (int i = 0; i < parties.length; i++)
			{
				RecordingParty rp = parties[i];

				insPartStmt.setLong(1, ar.getInum());
				// The party's position in the array becomes its sequence number, cast to short.
				// Arrays longer than 32767 entries would wrap to negative values.
				insPartStmt.setShort(2, (short) i);
				insPartStmt.setTimestamp(3, new Timestamp(rp.getStartTime().getTime()));
				insPartStmt.setFloat(4, rp.getDuration());
				insPartStmt.setString(5, rp.getNumber());
				insPartStmt.setString(6, rp.getName());
				insPartStmt.setString(7, rp.getAgentId());
				insPartStmt.setString(8, rp.getAgentName());

				insPartStmt.executeUpdate();
			}

			// Insert owners

			String[] owners = ar.getOwners();

			// getOwners() must return a non-null array. An empty array stores the call with no
			// owner rows.
			for (int i = 0; i < owners.length; i++)
			{
				insOwnStmt.setLong(1, ar.getInum());
				insOwnStmt.setString(2, owners[i]);

				insOwnStmt.executeUpdate();
			}

			// Insert UDFs

			HashMap<String, String> udfs = ar.getCallinfo();
			if (udfs != null)
			{
				// This ensures every key has an id in the udfnames map before the loop below
				// unboxes it. If a name is still missing after the refresh, the call insert fails
				// and is rolled back.
				updateUDFs(udfs);
				for (String udfname : udfs.keySet())
				{
					Integer udfid = (Integer) udfnames.get(udfname);
					if (udfid == null)
					{
						throw new SQLException("no id for udf name " + udfname);
					}
					insUDFStmt.setLong(1, ar.getInum());
					insUDFStmt.setInt(2, udfid);
					insUDFStmt.setString(3, udfs.get(udfname));
					insUDFStmt.executeUpdate();
				}
			}

			// if eWare integration is enabled or a central replay server is
			// configured, insert a record into the eware queue

			if (BaseEwareHelper.isEwareEnabled() || SystemBean.getInstance().getCentralReplayServer() != null)
			{
				// Function code 1 is queued with the inum as its parameter. DiskManagerThread uses
				// code 2 for the same table.
				insEwareStmt.setShort(1, (short) 1);
				insEwareStmt.setLong(2, ar.getInum());
				insEwareStmt.executeUpdate();
			}

			conn.commit();
			completed = true;
			// Only this path returns 1. Every failure, including a missing connection, falls
			// through to 0.
			return 1;
		}
		catch (SQLException e)
		{
			log.error("sql exception inserting call " + e.getMessage());
		}

		finally
		{
			if (insPartStmt != null)
			{
				try
				{
					insPartStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			if (insCallStmt != null)
			{
				try
				{
					insCallStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			if (insEwareStmt != null)
			{
				try
				{
					insEwareStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			if (insOwnStmt != null)
			{
				try
				{
					insOwnStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			if (insArcStmt != null)
			{
				try
				{
					insArcStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			if (insUDFStmt != null)
			{
				try
				{
					insUDFStmt.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing statement " + e.getMessage());
				}
			}

			// Rollback happens only when commit was not reached, so that partial inserts are
			// discarded before the connection goes back.
			if (conn != null && !completed)
			{
				try
				{
					conn.rollback();
				}
				catch (SQLException e)
				{
					log.debug("ignored error rolling back trans " + e.getMessage());
				}
			}

			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					log.debug("ignored error closing connection " + e.getMessage());
				}
			}

		}
		return 0;

	}

	/**
	 * Returns the largest inum in this licence's range, 0 when no call exists in it, or -1 on a
	 * database error.
	 */
	public long getHighestInum()
	{
		QueryHelper qh = null;
		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement(MAX_INUM_QUERY);

			long baseInum = (SystemBean.getInstance().getLicense().getSerialnumber());
			// Each serial number owns a block of one billion inums. For example, serial 7 searches
			// from 7,000,000,000 inclusive up to 8,000,000,000 exclusive.
			baseInum = baseInum * 1000000000l;
			qh.setLong(1, baseInum);
			baseInum += 1000000000l;
			qh.setLong(2, baseInum);

			ResultSet rs = qh.executeQuery();

			if (rs.next())
			{
				return rs.getLong(1);
			}
			return 0l;
		}
		catch (SQLException e)
		{
			log.error("sql exception reading highest inum");
			return -1;
		}
		finally
		{
			if (qh != null)
			{
				qh.close();
			}
		}
	}

	/**
	 * The name cache is loaded lazily, and it is reloaded only when a name was added, so that the
	 * new ids are picked up.
	 */
	private void updateUDFs(HashMap<String, String> udfs)
	{
		if (udfnames == null)
		{
			refreshUDFs();
		}

		boolean refresh = false;
		for (String udfname : udfs.keySet())
		{
			if (!udfnames.containsKey(udfname))
			{
				insertUDF(udfname);
				refresh = true;
			}
		}

		if (refresh)
		{
			refreshUDFs();
		}
	}

	private void refreshUDFs()
	{
		QueryHelper qh = null;
		HashMap<String, Integer> results = new HashMap<String, Integer>();
		try
		{
			qh = new CSCMQueryHelper();

			ResultSet rs = qh.executeQuery(UDFNAME_QUERY);

			while (rs.next())
			{
				// The map is keyed by column 2 (the name), with column 1 (the id) as the value.
				results.put(rs.getString(2), rs.getInt(1));
			}
		}
		catch (SQLException e)
		{
			log.error("sql exception refreshing udf names");
			if (udfnames != null)
			{
				return;
			}
		}
		finally
		{
			if (qh != null)

			{
				qh.close();
			}
		}
		// On a query error an existing map is kept; only a first load may be empty or partial.
		udfnames = results;
	}

	private void insertUDF(String udfname)
	{
		QueryHelper qh = null;
		log.debug("inserting udf name " + udfname);

		try
		{
			qh = new CSCMQueryHelper();

			qh.prepareStatement(CREATE_UDFNAME);

			qh.setString(1, udfname);

			qh.executeUpdate();

		}
		catch (SQLException e)
		{
			log.error("sql exception inserting udf name");
		}
		finally
		{
			if (qh != null)
			{
				qh.close();
			}
		}
	}

}
