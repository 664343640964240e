package com.velvorix.cscm.eware;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Helper class for eWare functions.
 * 
 *
 */
public class ArchiveEwareHelper extends BaseEwareHelper {

    public static final String DRIVE_TYPE_NAME  = "4.7GB DVD+RW Drive (CSCM)";
    public static final String MEDIA_TYPE_NAME  = "4.7GB DVD+RW (CSCM)";

    private static Logger log = Logger.getLogger(ArchiveEwareHelper.class);

    private CallableStatement addtarfilestmt;
    private CallableStatement addmemberstmt;
    private CallableStatement addmediastmt;
    private PreparedStatement clearstoragestmt;
    private PreparedStatement setstoragestmt;
    private PreparedStatement getmediaidstmt;

    private GUID currentTar;
    
	/**
	 * Constructor.
	 */
    public ArchiveEwareHelper(String device) throws SQLException {
		super();
		// Only the media connection is needed here, so no calls database connection is opened.
		prepare(false);
		prepareMedia(device);
	}
	
	/**
	 * deviceID must be set by findDevice or createDevice before the update statements below use
	 * it.
	 */
	private void prepareMedia(String device) throws SQLException {

		// now find or create device details
		if(!findDevice(localName + "DVD")) {
			// Device name is the local host name plus "DVD", so it can never clash with the hard
			// disk device, which uses the bare host name.
			createDevice(localName + "DVD", device, "\\\\" + localName + "\\dvd", DRIVE_TYPE_NAME);
		}

		// prepare media stored procs
		addmediastmt = mediaConn.prepareCall("{?=call AddNewMediaID(?,?,?,?,?,?)}");
		// Parameter 6 is an output, so createMedia leaves it unset and reads the new media id back
		// from it.
		addmediastmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
		addmediastmt.registerOutParameter(6, Types.VARCHAR);	// new media id
		addtarfilestmt = mediaConn.prepareCall("{?=call WriteCompositeFileV3(?,?,?,?,?,?,?)}");
		addtarfilestmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
		addmemberstmt = mediaConn.prepareCall("{?=call AddItemToCompositeFileV3(?,?,?,?,?,?,?,?,?,?,?,?)}");
		addmemberstmt.registerOutParameter(1, Types.INTEGER);	// return value (0 or 1)
		getmediaidstmt = mediaConn.prepareStatement("select MediaID from PhysicalMedia where MediaName=?");
		clearstoragestmt = mediaConn.prepareStatement("update PhysicalMedia set StorageDeviceID=? where StorageDeviceID=?");
		setstoragestmt = mediaConn.prepareStatement("update PhysicalMedia set StorageDeviceID=? where MediaID=?");
	}

	/**
	 * Sets mediaID to the new record, and every later createTar call writes into that media until
	 * mediaID changes again.
	 */
	public void createMedia(String label) throws SQLException {
		addmediastmt.setNull(2, Types.VARCHAR);	// use default media description
		addmediastmt.setString(3, MEDIA_TYPE_NAME);
		addmediastmt.setString(4, "\\");
		addmediastmt.setString(5, label);
		addmediastmt.setString(7, deviceID.toString());
		addmediastmt.executeUpdate();
		mediaID = new GUID(addmediastmt.getString(6));
		log.info("created eware media for " + label);
	}
	
	/**
	 * Requires mediaID to be set by createMedia or updateLoadedDisk first, or the toString call
	 * below throws. Each call replaces currentTar, so addFile always targets the newest container.
	 */
	public void createTar(String tarballname) throws SQLException {
		// create a new guid as a 'call id' for the virtual tarball
		currentTar = new GUID((new RandomGUID()).toString());
		addtarfilestmt.setString(2, mediaID.toString());
		addtarfilestmt.setString(3, "TAR");
		addtarfilestmt.setString(4, tarballname);
		addtarfilestmt.setInt(5, 100000);	// maxmum tarball size
		addtarfilestmt.setInt(6, 0);		// overwrite flag
		addtarfilestmt.setNull(7, Types.TIMESTAMP);
		addtarfilestmt.setString(8, currentTar.toString());
		addtarfilestmt.executeUpdate();
		log.info("created eware container for " + tarballname);
	}
	
	/**
	 * Must follow createTar, since the member is tied to currentTar. The call id comes from the
	 * inum, so it matches the id EwareHelper.insert used for the same recording.
	 */
	public void addFile(long inum) throws SQLException {
		// create a new guid to represent the filename (MediaItemID)
		GUID callid = Inum.toGUID(inum);
		GUID itemid = new GUID((new RandomGUID()).toString());
		addmemberstmt.setString(2,  currentTar.toString());
		addmemberstmt.setString(3,  itemid.toString());
		addmemberstmt.setString(4,  systemId.toString());
		addmemberstmt.setString(5,  "G729A");
		// Only the bare file name is stored here; the path inside the tar is not included.
		addmemberstmt.setString(6,  Long.toString(inum) + ".wav");
		addmemberstmt.setInt(7,  10000);
		addmemberstmt.setInt(8, 0);
		addmemberstmt.setNull(9, Types.VARCHAR);
		addmemberstmt.setNull(10, Types.TIMESTAMP);
		addmemberstmt.setNull(11, Types.TIMESTAMP);
		addmemberstmt.setString(12, callid.toString());
		addmemberstmt.setNull(13, Types.VARCHAR);
		addmemberstmt.executeUpdate();
	}
	
	/**
	 * Unload what is currently in the drive's media database true for all media items stored there
	 * Then check label to see if a media label exists
	 * If so, find/create a new media record and set it as currently loaded into the drive
	 */
	public void updateLoadedDisk(String label) throws SQLException {

		// unload any of this drive's media from this drive
		clearstoragestmt.setNull(1, Types.VARCHAR);
		// Any media still marked as in this drive is set back to no device, so at most the disc
		// named by label stays linked once this method returns.
		clearstoragestmt.setString(2, deviceID.toString());
		clearstoragestmt.executeUpdate();

		// load in the current disk - if any
		if(label == null) {
			// A null label means the drive is empty; the clear above is then the only change made.
			return;
		}
		log.debug("updating media database with media label: " + label);
		// Cleared first so that a missing row is seen as null rather than keeping the previous
		// disc's id.
		mediaID = null;
		getmediaidstmt.setString(1,  label);
		ResultSet rs = getmediaidstmt.executeQuery();
		if(rs.next()) {
			mediaID = new GUID(rs.getString(1));
		}
		rs.close();
		if(mediaID == null) {
			// Unknown labels get a new media record; createMedia sets mediaID, so it is never null
			// below.
			createMedia(label);
		}
		setstoragestmt.setString(1, deviceID.toString());
		setstoragestmt.setString(2, mediaID.toString());
		setstoragestmt.executeUpdate();
	}
	
}
