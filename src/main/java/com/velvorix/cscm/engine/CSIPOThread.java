package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.osutils.OSUtils;
import com.velvorix.threads.WatchedThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class CSIPOThread extends WatchedThread {
	public static final String NO_PATH          = "alarms.csipo.novmpropath";
	public static final String BAD_PATH         = "alarms.csipo.badpath";
	public static final String PATH_FOUND = "info.csipo.vmpropathfound";
	public static final String REG_PATH = "SOFTWARE\\Network Alchemy\\Voicemail\\Directories";
	public static final String REG_PATH_64BIT = "SOFTWARE\\Wow6432Node\\Avaya\\Media Services\\Directories";
	public static final String REG_KEY = "VRLDir";
	public static final String PROCESS_FAILED = "alarms.softphone.processfailed";  // arg is filename
	public static final String DELETING_FILE = "alarms.csipo.deleting";
	public static final String TIMED_LICENSE = "alarms.csipo.timed";
	public static final String LICENSE_SEEN = "info.csipo.licensed";
	private static Logger log = Logger.getLogger(CSIPOThread.class);
	
    public void run() {
		log.info("CSIPOThread started");
		// Low priority as we are just scraping a directory
        Thread.currentThread().setPriority(3);
        String prevpath = null;
        File inputFolder;
        License license = SystemBean.getInstance().getLicense();
        int ticks = 0;
        while (!isExitRequested()) {
        	int nWavs = 0;
    		String inputpath = null;
    		int tries = 0;
    		// Each registry lookup tries the 32-bit key and then the 64-bit key, up to four
    		// attempts, stopping at the first non-null value.
    		while (inputpath == null && tries++ < 4) {
    			inputpath = OSUtils.getStringRegKey(2, REG_PATH, REG_KEY);
    			// try the 64bit if we didn't get it
    			if (inputpath == null || inputpath.length() == 0) {
    				inputpath = OSUtils.getStringRegKey(2, REG_PATH_64BIT, REG_KEY);
    			}
    		}
    		if (inputpath == null && prevpath != null) {
    			// The registry may not have been read - assume it hasnt changed
    			log.debug("Using previously read registry key!");
    			inputpath = prevpath;
    		}
    		// Might still be null
			if (inputpath == null || inputpath.length() == 0) {
				// While no path is found the alarm is raised on the first pass and then every 60
				// passes, about once a minute when idle.
				if ((ticks++ % 60 == 0)) {
					Alarms.addFiltered(3, NO_PATH, NO_PATH, null, null);
				}
			} else {
				Alarms.clearFiltered(NO_PATH, PATH_FOUND, inputpath, null);
				prevpath = inputpath;
				inputFolder = new File(inputpath);
				String filename = null;
				String[] files = inputFolder.list();
				// File.list returns null when the path is not a readable directory, so this is
				// reported as a bad path rather than an empty folder.
				if (files == null) {
					Alarms.addFiltered(3, BAD_PATH, BAD_PATH, inputpath, null);
				} else {
					Alarms.clearFiltered(BAD_PATH, PATH_FOUND, inputpath, null);
					if (files.length > 0) {
						for (String file : files) {
							try {
								filename = file;
								if (filename.toUpperCase().endsWith(".WAV")) {
									log.debug("Processing " + filename);
									File wavFile = new File(inputFolder, filename);
									// Parse the WAV file
									InputStream stream = new FileInputStream(wavFile);
									IPOWavParser wp = new IPOWavParser();
									try {
										wp.parse(stream);
									} finally {
										stream.close();
									}
									// Do I have a license?
									// If my license has expired, unlicensed files are deleted.
									if (wp.isLicensed()) {
										license.setLicenseSeen();
										Alarms.clearFiltered(TIMED_LICENSE + wp.getIPString(), LICENSE_SEEN, wp.getIPString(), null);
										Alarms.clearFiltered(DELETING_FILE + wp.getIPString(), LICENSE_SEEN, wp.getIPString(), null);
									}
									// Once the license has expired, unlicensed recordings are
									// deleted without being stored; licensed ones are still
									// processed.
									if (!wp.isLicensed() && license.isExpired()) {
										Alarms.addFiltered(3, DELETING_FILE + wp.getIPString(), DELETING_FILE, wp.getIPString(), null);
										log.debug("Deleting file " + wavFile.getName() + " as license has expired");
										wavFile.delete();
									} else {
										long daysleft = 0;
										if (!wp.isLicensed()) {
											if (license.getExpiryDate() != null) {
												long texpiry = license.getExpiryDate().getTime();
												// Whole days remaining, rounded toward zero; for
												// example 36 hours left gives 1. The value is
												// negative once the expiry date has passed.
												daysleft = (texpiry - System.currentTimeMillis()) / (1000L * 60 * 60 * 24);
											} else {
												// When no expiry date is set, 90 days is reported.
												daysleft = 90;
											}
											Alarms.addFiltered(1, TIMED_LICENSE + wp.getIPString(), TIMED_LICENSE, wp.getIPString(), Long.toString(daysleft));
										}
										processFile(wavFile, wp);
									}
									if (!wavFile.exists()) {
										nWavs++;
									}
								} else if (filename.equalsIgnoreCase("redo.txt")) {
									File redofile = new File(inputFolder, filename);
									BufferedReader r = new BufferedReader(new FileReader(redofile));
									String line;
									while ((line = r.readLine()) != null) {
										try {
											reprocessXML(Long.parseLong(line));
										} catch (NumberFormatException nan) {
											log.error("unparsable inum in redo file: " + line);
										} catch (Exception e) {
											log.error("exception processing redo inum: " + line + " " + e.getMessage());
										}
									}
									r.close();
									redofile.delete();
								}
							} catch (FileNotFoundException fnfe) {
								Alarms.addFiltered(2, PROCESS_FAILED + filename, PROCESS_FAILED, filename, fnfe.getMessage());
							} catch (ParseException pe) {
								Alarms.addFiltered(2, PROCESS_FAILED + filename, PROCESS_FAILED, filename, pe.getMessage()); 
							} catch (IOException ioe) {
								Alarms.addFiltered(2, PROCESS_FAILED + filename, PROCESS_FAILED, filename, ioe.getMessage()); 
							}
						}
					}
				}
			}
			// The thread sleeps only when no WAV file was taken out of the folder, so a backlog is
			// drained without pausing and a file that stays is tried again a second later.
			if (nWavs == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
			}
		}
		log.info("CSIPOThread exiting");
	}
	
	private void processFile(File wavFile, IPOWavParser wp) {
		log.debug("Processing: " + wavFile.getName());
		Recording rec = SystemBean.getInstance().getRecorder().getNextRecording();
		rec.setStartTime(wp.getStartedAt());
		Calendar cal = Calendar.getInstance();
		cal.setTime(wp.getStartedAt());
		// Derive the end time from the start time and the duration given in the file
		cal.add(Calendar.SECOND, (int)(wp.getDuration() + 0.5));
		rec.setEndTime(cal.getTime());
		rec.setRecordingType("stnbulk");
		rec.addParty(wp.getCallingParty(), wp.getCallingPartyName());
		rec.addParty(wp.getCalledParty(), wp.getCalledPartyName());
		// Copy the servicename from the target number in the header if specified.
		String tmp = wp.getTargetNumber();
		if (tmp != null && tmp.length() > 0) {
			rec.setServiceName(tmp);
		}
		if (wp.isInternal()) {
			rec.addOwner(wp.getCallingParty());
			rec.addOwner(wp.getCalledParty());
		} else {
			// Only one owner for external calls
			if (wp.isOutgoing()) {
				rec.addOwner(wp.getCallingParty());
			} else {
				rec.addOwner(wp.getCalledParty());
			}
		}
		rec.setIncoming(!wp.isOutgoing());

        Recorder recorder = SystemBean.getInstance().getRecorder();
		// Write out the XML details, then copy the file over.
		rec.write();
		log.debug("Compress Recording file= "+wavFile.getName()); 
		// Put the file into the NGA file system
		try {
			NGAFileSystem ngafs = recorder.getNgafs();
			FileInputStream istream = new FileInputStream(wavFile);
			boolean success;
			try {
				if (wp.getTag() == 100) {
					// Files with tag 100 are copied as they are, not compressed
					log.debug("Copy Recording file= "+wavFile.getName());
					success = ngafs.copyFile(istream, rec.getInum(), ".wav");
				} else {
					log.debug("Compress Recording file= "+wavFile.getName());
					success = ngafs.copyWavFile(istream, wavFile, rec.getInum(), rec.getStartTime());
				}
			} finally {
				istream.close();
			}
			// The source WAV is deleted only after a successful copy and store; on failure it
			// stays in the folder and is picked up again on the next scan.
			if (success) {
				recorder.storeRecording(rec);
				log.debug("removing original");
				wavFile.delete();
			} else {
				Alarms.generateAlarm("alarms.file.compressfailed", 2, wavFile.getName(), null);
			}
		} catch (Exception e) { 
			Alarms.generateAlarm("alarms.file.compressfailed", 2, wavFile.getName(), e.getMessage());
		}
	}

	/**
	 * Reprocess the recordings details from the xml details file and hand them to the recorder's
	 * storeRecording.
	 */
	void reprocessXML(long inum) throws IOException, ParseException {
		Recording rec = Recording.getRec(inum);
        Recorder recorder = SystemBean.getInstance().getRecorder();
		recorder.storeRecording(rec);
	}
}
