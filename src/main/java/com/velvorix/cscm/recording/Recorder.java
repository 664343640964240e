package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.Switch;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.DatabaseHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Simple abstraction of call recorder.
 */
public class Recorder {
    private static Logger log = Logger.getLogger(Recorder.class);
    private Switch theswitch;
    private SoftPhoneBank softphones = new SoftPhoneBank();
    private PortPools portPools;
    private NGAFileSystem ngafs;
    private DatabaseHelper dbh;  
    private long nextinum;
    
    /**
     * Whether the given extn is one of this recorder's softphones
     */
    public static boolean isOurPort(String extn) {
    	Recorder rec = SystemBean.getInstance().getRecorder();
    	return rec != null && rec.getSoftphones().getSoftPhone(extn) != null;
    }
    
    /**
     * Returns the recorder serial number encoded in an inum.
     */
    public static String getRecorderFromInum(long inum) {
    	return Long.toString(inum / 1000000000L);
    }
    
    /**
     * Called to check whether this recorder thinks it has an INum (or whether in I/PO mode it
     * has physical access to it)
     */
    public static boolean isINumLocal(long inum) {
    	SystemBean sys = SystemBean.getInstance();
    	boolean myserialnum = getRecorderFromInum(inum).equals(Integer.toString(sys.getLicense().getSerialnumber()));
    	// In CSIPO mode an inum with another serial number still counts as local when its wav file
    	// exists on this recorder's disk.
    	if (!myserialnum && CSCMProperties.isCSIPO()) {
    		// check the disk
    		Recorder rec = sys.getRecorder();
    		if (rec != null) {
    			NGAFileSystem nga = rec.getNgafs();
    			if (nga != null) {
    				File wav = nga.makeFile(inum, ".wav");
    				return wav.exists();
    			}
    		}
    	}
    	return myserialnum;
    }
    
    
    /**
     * Creates a new Recorder for the given front-end Switch
     * 
     * @param theswitch
     */
    public Recorder(Switch theswitch) {
		this.theswitch = theswitch;
		getNgafs();
		portPools = new PortPools(this);
    }

    public NGAFileSystem getNgafs() {
    	// Set up lazily. Without a calls path it alarms and returns null each time, so callers
    	// such as getNextRecording will fail until the path is configured.
    	if (ngafs == null) {
        	String callspath = SystemBean.getInstance().getCallsPath();
        	if (callspath == null || callspath.length() == 0) {
				Alarms.addFiltered(3, "alarms.callspath.invalid",
						"alarms.callspath.invalid", null, null);
				return null;
			}
        	
			dbh = new DatabaseHelper();
			
			// get the highest Inum from the DB and check it agrees with
			// the file system
			long inum = dbh.getHighestInum();
			
			// check NGA integrity (highest call on file system) 
			ngafs = new NGAFileSystem(callspath);
			log.debug(ngafs);
		
			int serialnumber = SystemBean.getInstance().getLicense().getSerialnumber();
			long highestOnDisk = ngafs.findHighestInum(serialnumber);
			if (highestOnDisk != -1) {
				// If the disk holds higher inums than the database, for example 105 against 100,
				// the alarm reports 5 missed calls and numbering continues after 105. The alarm is
				// raised only when the database already had calls.
				long nMissed = highestOnDisk - inum;
				if (nMissed > 0) {
					if (inum > 0) Alarms.generateAlarm("alarms.file.notindb", 1,
							Long.toString(nMissed), Long.toString(highestOnDisk));
					inum = highestOnDisk;
				}
			}
		
			setNextinum(inum + 1);
			// Zero here means the starting inum came out as -1.
			if (nextinum == 0) {
				log.warn("Recorder - cannot get start inum");
				ngafs = null;
				return null;
			}
			
			// With nothing on record the inums start in this serial number's block, for example
			// serial 42 gives 42000000001.
			if (nextinum == 1) setNextinum((((long)serialnumber) * 1000000000L) + 1L);
			
			log.debug("nextinum = " + nextinum);
    	}

    	return ngafs;
    }

    public long getNextinum() {
		return nextinum;
	}

	public void setNextinum(long nextinum) {
		this.nextinum = nextinum;
	}
    
    /**
     * Returns the first SoftPhone in the switch's station ranges that is not
     * already in use, or null if there is none or this server should not record.
     * 
     * @param owner
     * @param recrng - can be null if nothing to record
     * @return free SoftPhone, or null
     */
    public SoftPhone getFreeSoftPhone(SoftPhoneOwner owner, StnRange recrng) {
    	StnPool pool = theswitch.getUseStns();
		boolean superstabby = CSCMProperties.getBoolean("standby.main", false);
		String standby = recrng == null ? null : recrng.getStandby();
		SystemBean sys = SystemBean.getInstance();
		// A range with a standby named makes the system use distributed standbies.
		if (standby != null && standby.length() > 0) sys.setDistribStandbies();
		
		boolean iAmThatStandby = standby != null && (standby.equals(Integer.toString(sys.getLicense().getSerialnumber())));

		// The two standby checks below depend only on recrng and not on rng, so in effect they run
		// once per call.
		for (StnRange rng : pool.stnRanges) {
			// If I am a standby, then let anyone with no standby go active
			if (sys.getLicense().isStandbyServer() &&
				standby != null && standby.length() != 0 &&	// it has a standby
				!iAmThatStandby &&						// it is not MY standby
				!superstabby) {								// I am not the main CS
					log.debug("Should not record " + recrng.toString());
					return null;							// this should be filtered higher up
			}
				
			// A standby responsible for this range latches active, unless the
			// primary link is still up
			if (sys.getLicense().isStandbyServer() &&
				(iAmThatStandby || StandbySocketPoolController.isLocallyConfigured()) &&
				!superstabby) {								// I am not the main CS
				if (sys.isPrimaryLinkUp() && !CSCMProperties.getBoolean("standby.forcelatch", false))
					log.debug("Primary link still up so must be explicit GOACTIVE and should not latch on");
				else if (CSCMProperties.getBoolean("standby.stayactive", true))
					sys.latchActive();
			}
				
			String spstabby = rng.getStandby();
			
			// The standby on the station range has to match this CS if
			// it is a standby CS
			if (sys.getLicense().isStandbyServer() &&
				spstabby != null && spstabby.length() != 0 &&
				!spstabby.equals(Integer.toString(sys.getLicense().getSerialnumber())) &&
				!superstabby) {
				log.debug("Should not use " + rng.toString());
				continue;
			}
 
			// The first station in the range not already held by the bank is chosen. The new
			// SoftPhone is not added to the bank here.
			for (int n = 0; n < rng.size(); n++) {
				if (softphones.contains(rng.getNthString(n))) continue;
					
				return new SoftPhone(rng.getBase() + n, rng, owner);
			}
		}
		
		log.error("No free phones! Should not be able to happen!");
		return null;
    }
    
    /**
     * Stops recording on all SoftPhones, plus all ports.
     */
    public void stop() {
		// Replacing the bank forgets every softphone, so all their stations count as free again in
		// getFreeSoftPhone.
		softphones = new SoftPhoneBank(); // clear
		
		// to handle port recording or endpoint hanging around
		PortPools pools = getPortPools();
		for (int i = 0; i < pools.size(); i++) {
			PortMode pm = pools.getNthPortMode(i);
			if (pm != null) pm.clearAllStns(true);
		}
		log.info("Recorder is stopped.");
    }
    
    public PortPools getPortPools() {
		return portPools;
	}

	public SoftPhoneBank getSoftphones() {
		return softphones;
	}

    /**
     * Returns a new recording, with increased internal call ID
     * and a new filename (which may require a directory path to be created) 
     */
    public synchronized Recording getNextRecording() {
		// Synchronized so that concurrent callers never get the same inum. The post-increment
		// hands out the current value and leaves the next one ready.
		getNgafs();
		long thisinum = nextinum++;
		Recording rec = Recording.getNewRec(thisinum);
		log.debug("getNextRecording, inum=" + thisinum);
		
		rec.setStartTime(new Date());
		String filename = getNgafs().makeFileName(thisinum, ".wav");
		rec.setFileName(filename);
		// Creates the parent directories the storage layout needs before the wav file is written.
		getNgafs().makeFile(thisinum, ".wav").getParentFile().mkdirs();
		return rec;
    }

    public void storeRecording(Recording rec) {
		// insertCall returning 0 raises a filtered alarm naming the file and 1 counts the call for
		// today; any other result is ignored.
		switch (dbh.insertCall(rec)) {
			case 0:
				Alarms.addFiltered(3,
						"alarms.database.cannotinsert",
						"alarms.database.cannotinsert",
						rec.getFileName(),
						null);
				break;
		
			case 1:
				UCID ucid = rec.getUniversalcallid();
				log.info("UCID:" + (ucid == null ? "null" : ucid.toFullString()) +
						" INUM:" + rec.getInum() + " inserted into database OK");
				SystemBean.getInstance().incCallsToday();
				break;
				
			default:
		}
    }
}
