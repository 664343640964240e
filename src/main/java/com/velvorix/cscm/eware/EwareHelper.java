package com.velvorix.cscm.eware;

import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Writes recording details to the calls database and registers each recording file on this
 * recorder's hard disk buffer media.
 */
public class EwareHelper extends BaseEwareHelper {

	private static Logger log = Logger.getLogger(EwareHelper.class);

	private CallableStatement callsstmt;
	private CallableStatement diskbufferaddstmt;
	private PreparedStatement diskbufferdelstmt;

	/**
	 * Constructor.
	 */
	public EwareHelper() throws SQLException {

		super();

		// true also opens callsConn, which prepareCalls needs.
		prepare(true);

		// prepare call details stored procs
		prepareCalls();

		// now pick up and set details regarding
		// the physicaldisk and associated media
		prepareMedia();

	}

	private void prepareCalls() throws SQLException {
		callsstmt = callsConn.prepareCall("{?=call AddOEMWithStitching(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
		callsstmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
	}

	private void prepareMedia() throws SQLException {

		// now find or create device details
		if(!findDevice(localName)) {
			createDevice(localName, "/calls", "\\\\" + localName + "\\calls", "Hard Disk Drive");
		}

		// now check to see if a media id for disk drive exists
		if(!findDiskMedia()) {

			// no? so create one

			createDiskMedia();
		}

		// prepare media stored procs
		diskbufferaddstmt = mediaConn.prepareCall("{?=call WriteItemFileV3(?,?,?,?,?,?,?,?,?,?,?)}");
		diskbufferaddstmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
		diskbufferdelstmt = mediaConn.prepareStatement("update FileStore set MovedOffMediaDateTime=? from FileStore fs, MediaItem mi, MediaItemFileStore mifs where mi.MediaID=? and mi.ItemID=? and mi.MediaID=mifs.MediaID and mi.ItemID=mifs.ItemID and mi.MediaItemID=mifs.MediaItemID and mifs.FileStoreID=fs.FileStoreID");
	}

	protected boolean findDiskMedia() throws SQLException {
		// now find or create device details
		PreparedStatement stmt = mediaConn.prepareStatement("select MediaId from PhysicalMedia where MediaName=?");
		// The disk media name is host name plus "_" plus licence serial, which is the same name
		// createDiskMedia uses, so a second start finds the record instead of creating another.
		stmt.setString(1, localName + "_" + serialNumber);
		ResultSet rs = stmt.executeQuery();
		try {
			if(rs.next()) {
				// device exists
				mediaID = new GUID(rs.getString(1));
				log.info("found disk media id " + mediaID.toString());
				return true;
			}
			log.info("disk media id does not exist yet");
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

	private void createDiskMedia() throws SQLException {
		CallableStatement stmt = mediaConn.prepareCall("{?=call AddNewMediaId(?,?,?,?,?,?)}");
		stmt.setNull(2, Types.VARCHAR);	// use default media description
		stmt.setString(3, "Hard Disk Buffer");
		// The root path is the serial number plus a backslash, for example "1234\".
		stmt.setString(4, Integer.toString(serialNumber) + "\\");
		stmt.setString(5, localName + "_" + serialNumber);
		stmt.setString(7, deviceID.toString());
		stmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
		stmt.registerOutParameter(6, Types.VARCHAR);	// new media id
		stmt.execute();
		mediaID = new GUID(stmt.getString(6));
		stmt.close();
		log.info("added disk media id " + mediaID.toString());
	}

	public boolean insert(long inum) throws SQLException {
		try {
			// Any failure to load or insert the recording is logged and returned as false, not
			// thrown.
			return insert(Recording.getRec(inum));
		}
		catch(Exception e) {
			log.error(e.getClass().getName() + " exception " + e.getMessage());
			return false;
		}
	}

	public boolean insert(Recording rec) throws SQLException {

		// now add the call details to the calls database

		callsstmt.setLong(2, rec.getInum());
		// Parameter 4 receives the real start time, and parameter 5 below receives the shifted
		// one.
		callsstmt.setLong(3, 0);									// old inum - no longer use
		callsstmt.setTimestamp(4, new Timestamp(rec.getStartTime().getTime()));

		// 'fake' the start time by removing any dst and zoneoffset
		Calendar cal = Calendar.getInstance();
		cal.setTime(rec.getStartTime());
		long realtime = cal.getTimeInMillis();
		int dstoffset = cal.get(Calendar.DST_OFFSET);
		int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
		log.debug("dstoffset=" + dstoffset + ", zoneoffset=" + zoneoffset);
		// Removes the local zone and DST offsets from the instant. For example, at UTC+1 with DST
		// active, 1h+1h = 7200000 ms is subtracted.
		long faketime = realtime - (dstoffset + zoneoffset);
		callsstmt.setTimestamp(5, new Timestamp(faketime));

		callsstmt.setTimestamp(6, new Timestamp(rec.getEndTime().getTime()));

		String[] owners = rec.getOwners();
		StringBuffer sbo = new StringBuffer();
		// Owners are joined with "," and no space, while parties and agents use ", ".
		for(String owner : owners) {
			if(sbo.length() > 0) {
				sbo.append(",");
			}
			sbo.append(owner);
		}
		// An empty joined string is sent as "", not null, because setPossiblyNullString only maps
		// null.
		setPossiblyNullString(callsstmt, 7, sbo.toString());

		// which party is in control of this call?
		RecordingParty[] parties = rec.getParties();
		if(parties.length == 0) {
			callsstmt.setNull(8, Types.VARCHAR);
		}
		else {
			// The first party is taken as the one in control of the call; any others go to
			// parameter 9.
			setPossiblyNullString(callsstmt, 8, parties[0].getNameNumber());
		}
		// do we have other parties? ...
		if(parties.length > 1) {
			StringBuffer sb = new StringBuffer();
			for(int i = 1; i < parties.length; i++) {
				if(sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(parties[i].getNameNumber());
			}
			callsstmt.setString(9, sb.toString());
		}
		else {
			callsstmt.setNull(9, Types.VARCHAR);
		}

		// find all the agents
		StringBuffer agents = new StringBuffer();
		for(RecordingParty party : parties) {
			String agent = party.getAgentNameNumber();
			// Parties without an agent are skipped, so no null entries appear in the list.
			if(agent != null) {
				if(agents.length() > 0) {
					agents.append(", ");
				}
				agents.append(agent);
			}
		}
		setPossiblyNullString(callsstmt, 10, agents.toString());

		setPossiblyNullString(callsstmt, 11, rec.getServiceNameNumber());

		UCID ucid = rec.getUniversalcallid();
		setPossiblyNullString(callsstmt, 12, ucid == null ? null : ucid.toString());

		callsstmt.setString(13, rec.getCallDirection());

		// now add the spare fields
		HashMap<String, String> info = rec.getCallinfo();
		setPossiblyNullString(callsstmt, 14, info.get("spare1"));
		setPossiblyNullString(callsstmt, 15, info.get("spare2"));
		setPossiblyNullString(callsstmt, 16, info.get("spare3"));
		setPossiblyNullString(callsstmt, 17, info.get("spare4"));
		setPossiblyNullString(callsstmt, 18, info.get("spare5"));
		setPossiblyNullString(callsstmt, 19, info.get("spare6"));
		setPossiblyNullString(callsstmt, 20, info.get("spare7"));
		setPossiblyNullString(callsstmt, 21, info.get("spare8"));

		callsstmt.setBoolean(22, rec.isUnifybroke());
		callsstmt.setBoolean(23, false);

		callsstmt.executeUpdate();

		// add an entry to this recorders disk drive media for this recording

		long inum = rec.getInum();
		// Same inum-to-GUID mapping as delete and ArchiveEwareHelper.addFile, so all of them refer
		// to the same item.
		GUID callid = Inum.toGUID(inum);

		diskbufferaddstmt.setString(2, mediaID.toString());		// our media id
		diskbufferaddstmt.setString(3, callid.toString());
		diskbufferaddstmt.setString(4, systemId.toString());	// our ware id
		diskbufferaddstmt.setString(5, "G729A");
		// The path is always under 000\00\00\00\, whatever the inum.
		diskbufferaddstmt.setString(6, "000\\00\\00\\00\\" + inum + ".wav");
		diskbufferaddstmt.setInt(7, 10000);
		diskbufferaddstmt.setInt(8, 0);
		diskbufferaddstmt.setNull(9, Types.TIMESTAMP);
		diskbufferaddstmt.setNull(10, Types.TIMESTAMP);
		diskbufferaddstmt.setString(11, callid.toString());
		diskbufferaddstmt.setNull(12, Types.VARCHAR);

		diskbufferaddstmt.executeUpdate();

		log.info("call and media item added to eware for " + inum);
		return true;
	}

	/**
	 * Marks the 100 consecutive inums starting at inum as moved off this disk media, all with one
	 * timestamp. Always returns true, even if no rows matched.
	 */
	public boolean delete(long inum) throws SQLException {

		// mark the storage field of the fileStore
		// indicating that it is no longer on a disk?

		log.info("eware block delete from inum " + inum);

		Timestamp now = new Timestamp(System.currentTimeMillis());
		for(int i = 0; i < 100; i++) {
			GUID callid = Inum.toGUID(inum + i);
			diskbufferdelstmt.setTimestamp(1, now);
			diskbufferdelstmt.setString(2, mediaID.toString());		// our media id
			diskbufferdelstmt.setString(3, callid.toString());
			diskbufferdelstmt.execute();
		}

		return true;
	}

	private void setPossiblyNullString(PreparedStatement s, int index, String x) throws SQLException {
		if(x != null) {
			s.setString(index, x);
		}
		else {
			s.setNull(index, Types.VARCHAR);
		}
	}

}
