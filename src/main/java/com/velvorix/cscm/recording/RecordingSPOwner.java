/*
 * Runs a softphone as a recorder. It decides when the phone should record from the fallback flag,
 * an optional controlling UnifyThread and whether a call is in setup. It reacts to phone events by
 * creating a Recording at start and filling it at end from queued call-detail snapshots. Each
 * ended recording then goes to a shared background queue to be stored or deleted. State changes
 * are broadcast to Unify as text messages. The snapshot list is guarded by its own monitor and the
 * fallback/controller pair by fallbacksynch, and the state-transition methods re-run
 * checkRecording after changing recordenabled or insetup.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.engine.SocketHelper;
import com.velvorix.cscm.engine.UnifyPortPoolController;
import com.velvorix.cscm.engine.UnifyThread;
import com.velvorix.cscm.eware.EwareThread;
import com.velvorix.cscm.jtapi.CallDetailSnapshot;
import com.velvorix.cscm.jtapi.CallObserver;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.threads.QueuedJobThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

public class RecordingSPOwner extends SoftPhoneOwner implements DumbSPOwner {

	private static Logger log = Logger.getLogger(RecordingSPOwner.class);
	/**
	 * Message headers for Unify; outgoing messages are built as header + the station string from
	 * Stn + optional SocketHelper parameters.
	 */
	public static final String STARTED="1 STARTED";
	public static final String ONLINE="1 ONLINE";
	public static final String STOPPED="1 STOPPED";
	public static final String UPDATE="1 UPDATE";
	public static final String ERROR="1 ERROR";
	public static final String START="1 START";
	public static final String STOP="1 STOP";
	public static final String TAG="1 TAG";
	public static final String BREAK="1 BREAK";
	public static final String HANGUP="1 HANGUP";
	public static final String HUNGUP="1 HUNGUP";
	public static final String REQACTIVITYON="1 REQUEST ACTIVITY ON";
	public static final String V1_FALLBACK="1 FALLBACK";
	public static final String V2_FALLBACK="2 FALLBACK";
	public static final String PAUSE="3 PAUSE";
	public static final String PAUSED="3 PAUSED";
	public static final String RESUME="3 RESUME";
	public static final String RESUMED="3 RESUMED";
	/**
	 * Static, so every owner shares one queue; the second argument is ten minutes in milliseconds.
	 */
	private static QueuedJobThreadPool recordingendq=new QueuedJobThreadPool("queue.name.recordingend",10*60*1000L);
	
	/**
	 * True when the shared end queue reports zero queued jobs.
	 */
	public static boolean isRecordingQEmpty() {
		return recordingendq.getJobsOnQueue()==0;
	}
	
	/**
	 * Removes both the .wav and .xml files that the recorder's NGA file system maps to this inum.
	 */
	public static void deleteRecording(long inum) {
		log.debug("Recording ["+inum+"] will be deleted");
		NGAFileSystem ngafs=SystemBean.getInstance().getRecorder().getNgafs();
		deleteFile(ngafs.makeFile(inum, ".wav"));
		deleteFile(ngafs.makeFile(inum, ".xml"));	
	}

	/**
	 * A missing file is not an error; an alarm of level 2 is raised only when the file exists and
	 * delete() returns false.
	 */
	private static void deleteFile(File f) {
		if (f.exists() && f.delete()==false) {
			Alarms.generateAlarm("alarms.file.deletefailed", 2, f.getName(), null);
		}
	}

	/**
	 * Non-null from onRecordingStarted until tidyOnEnd; readers copy it to a local where another
	 * thread may clear it.
	 */
	protected Recording currentRecording;
	protected OCPHandler ocpHandler=null;
	
	/**
	 * Last mode reported for lamp 263 in colour 3; isLineActive treats mode 3 as active.
	 */
	private int lineLampMode=2;
	private boolean beepPlaying=false;
	/**
	 * Start time in milliseconds of the last ended recording that had a start; 0 means none yet,
	 * which onTimeout treats as no limit.
	 */
	private long lastCleanStart=0;
	/**
	 * One-shot flag that isRecordingWanted reads and resets.
	 */
	private boolean dropthisone=false;
	private final Object fallbacksynch=new Object();
	/**
	 * True: the owner records on its own; false: recording stays off until the controller enables
	 * it.
	 */
	private boolean fallback=true;
	private UnifyThread controller=null;
	private boolean recordenabled=false;
	private boolean notify=false;
	/**
	 * While true, checkRecording keeps the softphone from recording.
	 */
	private boolean insetup=false;
	/**
	 * XML held for the next recording and consumed once when it starts.
	 */
	private String nextCallInfo=null;
	/**
	 * Head snapshot describes the current call and is removed when its recording ends; lastsnap is
	 * used when the list is empty.
	 */
	private ArrayList<CallDetailSnapshot> snapshots=new ArrayList<CallDetailSnapshot>();
	private CallDetailSnapshot lastsnap=null;
	private CallObserver obs=null;
	/**
	 * Time in milliseconds the phone last became free, used by isBusyOrRecentlyFreed.
	 */
	private long wentFree=0;

	@Override
	public void onRegistered() {
		// Resets per-call state, asks for lamp 263, applies the startup fallback setting,
		// announces ONLINE and then applies the resulting recording state.
		ocpHandler=null;
		super.onRegistered();
		softphone.ownerWantsLamp(263);
		wentFree=System.currentTimeMillis();
		insetup=false;
		setFallback(isFallbackOnAtStartup(),null);
		tellUnifyOnline();
		checkRecording();
	}

	@Override
	public void onFaulty(String alarm,String param) {
		// Drops the OCP handler and all queued snapshots after reporting ERROR to Unify.
		ocpHandler=null;
		insetup=false;
		super.onFaulty(alarm,param);
		tellUnifyFaulty();
		clear();
	}
	
	@Override
	public void onShutdown() {
		super.onShutdown();
		tellUnifyFaulty();
	}
	/**
	 * Marks the phone free and goes idle; goIdle re-evaluates recording.
	 */
	public void hangup() {
		wentFree=System.currentTimeMillis();
		insetup=false;
		goIdle();
	}
	@Override
	public void onHangup() {
		ocpHandler=null;
		insetup=false;
		wentFree=System.currentTimeMillis();
		super.onHangup();
		tellUnifyHungup();		
	}
	/**
	 * Example: fallback on and .ocpblocked unset gives true even when .ocpneeded is false;
	 * .ocpblocked=true makes it false whatever else holds.
	 */
	public boolean isOCPRequired() {
		String key=getPortmode().getKey();
		
		return (fallback || notify || CSCMProperties.getBoolean(key + ".ocpneeded",isOCPOnByDefault())) && 
				(!CSCMProperties.getBoolean(key + ".ocpblocked",false));
	}
	
	protected boolean isOCPOnByDefault() {
		return true;
	}
	
	/**
	 * The controller is kept only when fallback is off; switching fallback on drops it and
	 * unmasks. With fallback.duringcall false the change takes effect at the next media start
	 * instead.
	 */
	public void setFallback(boolean fallback,UnifyThread controller) {
		synchronized (fallbacksynch) {
			log.debug("Setting fallback=" + fallback + ", controller=" + controller);
			this.fallback=fallback;
			if (fallback==false) {
				this.controller=controller;
			} else {
				this.controller=null;
				setMask(false);
			}
			if (CSCMProperties.getBoolean("fallback.duringcall", true)) {
				applyFallback();
			}
		}
	}
	
	@Override
	public void onMediaStarted(MediaStartEvent event) {
		// Applies the deferred fallback setting at media start when changes are not applied during
		// a call.
		if (!CSCMProperties.getBoolean("fallback.duringcall", true)) {
			applyFallback();
		}
		super.onMediaStarted(event);
	}

	public void setMask(boolean mask) {
		// Does nothing unless rec.maskallowed is set; otherwise it mutes the phone, flags the
		// current recording and reports PAUSED or RESUMED.
		if (CSCMProperties.getBoolean("rec.maskallowed", false)) {
			log.debug("setting mask=" + mask + " on " + softphone.toDialString());
			softphone.setMute(mask);
			Recording curr=currentRecording;
			if (curr!=null) curr.setMask(mask);
			tellUnify((mask ? PAUSED : RESUMED) + UnifyPortPoolController.getInstance().Stn(softphone));
		} else {
			if (mask) log.warn("Not pausing/resuming as feature not enabled");
		}
	}
	
	public void controllerDead(UnifyThread controller) {
		// Identity comparison, so a dead controller that is no longer in charge does not force
		// fallback.
		if (fallback==false) {
			if (controller==this.controller) {
				log.debug(softphone.toDialString() + " Controller dead. Reverting to fallback");
				setFallback(true,null);
			}
		}
	}

	/**
	 * Recording follows the flag: fallback on records, fallback off stops until something calls
	 * setRecording(true).
	 */
	private void applyFallback() {
		synchronized(fallbacksynch) {
			setRecording(fallback);
		}
	}
	
	public boolean getFallback() {
		return fallback;
	}
	
	public boolean isFallbackOnAtStartup() {
		// Reads <portmode key>.defaultrecord, defaulting to isFallbackOnByDefault.
		return CSCMProperties.getBoolean(getPortmode().getKey() + ".defaultrecord",isFallbackOnByDefault());
	}
	
	protected boolean isFallbackOnByDefault() {
		return true;
	}
	
	public boolean isMeantToBeep(UCID ucid) {
		// The UCID is not consulted; the port mode's beep setting alone decides, matched against
		// "true" ignoring case.
		String beepmode=getPortmode().getBeepMode();
		return beepmode.equalsIgnoreCase("true");
	}
	public boolean isNotify() {
		return notify;
	}

	public void setActivity(boolean notify) {
		// If a recording is in progress, resends its details at once, from the head snapshot when
		// one is queued; tellUnifyUpdated sends nothing while notify is false.
		this.notify=notify;
		synchronized (snapshots) {
			if (currentRecording!=null) {
				if (snapshots.size()>0) {
					sendFromSnapshot(snapshots.get(0));
				} else {
					tellUnifyUpdated(currentRecording);
				}
			}
		}
	}
	public boolean isLineActive() {
		return lineLampMode==3;
	}
	public Recording getRecording() {
		return currentRecording;
	}
	public void breakRecording() {
		softphone.breakRecording();
	}
	public void addSnapshotTo(long inum,CallDetailSnapshot snap) {
		// Replaces every queued snapshot with this one, but only while the given inum is the
		// current recording.
		synchronized (this) {
			Recording rec=getRecording();
			if ((rec!=null) && (rec.getInum()==inum)) {
				clear();
				addSnapshot(snap);
			} else {
				log.warn("Tagging after call ended");
			}
		}
	}
	public void tagNextCall(String xml) {
		// Null or empty XML is ignored; a later call overwrites an earlier one not yet consumed.
		if (xml==null) return;
		if (xml.length()==0) return;
		log.debug("setting nextCallInfo to " + xml);
		nextCallInfo=xml;
	}
	public void tagCurrentCall(String xml) {
		if (xml==null) return;
		if (xml.length()==0) return;
		// The absence of a current recording surfaces as a NullPointerException, which is logged
		// and the XML dropped; otherwise the data is written out at once.
		try {
			currentRecording.addUnifyData(xml);
			currentRecording.write();
		} catch (NullPointerException npe) {
			log.warn("xml lost as no current recording on " + softphone.toDialString());
		}
	}
	public void tagByINum(long inum,String xml) {
		if (xml==null) return;
		if (xml.length()==0) return;
		// XML for a recording that is no longer current goes to EwareThread as a post-call tag.
		if ((currentRecording!=null) && 
				(currentRecording.getInum()==inum)) {
			currentRecording.addUnifyData(xml);
		} else {
			EwareThread.getInstance().addPostCallTag(inum,xml);
		}
	}
	public void clear() {
		synchronized (snapshots) {
			if (snapshots.size()>0) {
				log.debug("Clearing " + snapshots.size() + " snapshot(s)");
			}
			snapshots.clear();
		}
	}
	public void addSnapshot(CallDetailSnapshot snap) {
		// Logs the queued snapshots and their party numbers, then appends the new one at the tail.
		synchronized (snapshots) {
			log.debug("Adding snapshot to " + softphone.toDialString() + " with " + snap.getParties().size()+"parties. Already " + snapshots.size() + " snapshots");
			for (int i=0;i<snapshots.size();i++) {
				CallDetailSnapshot ss=snapshots.get(i);
				log.debug("Snapshot " + i + " for call ucid = " + ss.getUcid());
				for (int j=0;j<ss.getParties().size();j++) {
					log.debug("  "+ss.getParties().get(j).getNumber());
				}
			}
			snapshots.add(snap);
		}
	}
	
	public int getSnapshotCount() {
		int size;
		synchronized (snapshots) {
			size=snapshots.size();
		}
		return size;
	}
	/**
	 *
	 * Recordable implementation for softphones
	 *
	 */
	@Override
	public Recording onRecordingStarted(UCID ucid) {
		// Takes the next Recording from the recorder and stamps it with station and port mode. It
		// handles a muted phone by unmuting (rec.autounmask) or masking, and attaches an
		// OCPHandler if required. It restarts the beep check and goes active with the call break
		// time times 60 (e.g. 5 gives 300). It then adds pending XML, reports STARTED with the
		// INUM, and shares the head or last snapshot with EQConnectThread and Unify.
		softphone.wipeDigits();
		currentRecording=SystemBean.getInstance().getRecorder().getNextRecording();
		currentRecording.setRecordedBy(softphone.toDialString());
		currentRecording.setRecordingType(getPortmode().getKey());
		if (softphone.isMuted()) {
			if (CSCMProperties.getBoolean("rec.autounmask", true)) {
				softphone.setMute(false);
			} else {
				currentRecording.setMask(true);
			}
		}
		if (isOCPRequired()) ocpHandler=new OCPHandler(this,currentRecording);	

		log.debug("forcing beepPlaying false on " + softphone.toDialString());
		beepPlaying=false;
		checkBeep(ucid);
		goActive(SystemBean.getInstance().getCallBreakTime()*60);
		if (nextCallInfo!=null) {
			log.debug("Adding xml " + nextCallInfo);
			currentRecording.addUnifyData(nextCallInfo);
			nextCallInfo=null;
		}
		tellUnify(STARTED + UnifyPortPoolController.getInstance().Stn(softphone) + SocketHelper.Parameter("INUM", Long.toString(currentRecording.getInum())));
		CallDetailSnapshot snap=getSnapshot();
		if (snap!=null) {
			log.debug("Got snapshot with " + snap.getParties().size() + " parties");
			EQConnectThread.getInstance().onRecordingStarted(snap,currentRecording.getInum());
			sendFromSnapshot(snap);
		} else {
			log.debug("No call details to use!");
		}
		return currentRecording;
	}
	private CallDetailSnapshot getSnapshot() {
		// Peeks without removing: the head snapshot if any, else lastsnap, which may be null.
		synchronized(snapshots) {
			if (snapshots.size()!=0) return snapshots.get(0);
			return lastsnap;
		}
	}
	private void sendFromSnapshot(CallDetailSnapshot snap) {
		// Builds a temporary copy so the snapshot's parties and owners go only into the update
		// message, not into currentRecording; a NullPointerException here means the call ended
		// meanwhile.
		try {
			Recording tmprec=Recording.getTemporaryRec();
			tmprec.setInum(currentRecording.getInum());
			tmprec.setStartTime(currentRecording.getStartTime());
			tmprec.setFileName(currentRecording.getFileName());
			tmprec.setRecordedBy(softphone.toDialString());
			tmprec.setRecordingType(getPortmode().getKey());
			if (currentRecording.getUnifyData()!=null) tmprec.addUnifyData(currentRecording.getUnifyData());
			updateRecFromSnap(snap,tmprec,softphone.toDialString());
			tellUnifyUpdated(tmprec);
		} catch (NullPointerException e) {
			log.warn("Sending call details as call ended.");
		}
	}

	public void checkBeep(UCID ucid) {
		// With no beep wanted, the softphone's playback is stopped.
		if (isMeantToBeep(ucid)) startBeep();
		else softphone.stop();
	}
	protected void tidyOnEnd() {
		log.debug("tidyOnEnd on " + softphone.toDialString());
		// Clears per-call state so later ticks and lamp events no longer reach an OCP handler.
		currentRecording=null;
		ocpHandler=null;
		beepPlaying=false;
	}
	/**
	 * Locks this and then snapshots, the same order addSnapshotTo uses via clear. Consumes the
	 * head snapshot, keeping it as lastsnap if reusable, or falls back to lastsnap, fills the
	 * recording from it and tidies up. It queues storage or deletion, reports STOPPED, returns to
	 * connected or steady state and re-evaluates recording.
	 */
	@Override
	public void onRecordingEnded(final Recording rec,byte rtppayloadtype) {
		synchronized (this) {
			synchronized (snapshots) {
				CallDetailSnapshot snaptouse;
				if (snapshots.size()>0) {
					snaptouse=snapshots.remove(0);
					if (snaptouse.isReusable()) {
						lastsnap=snaptouse;
						log.debug("new lastsnap");
					}
				} else {
					snaptouse=lastsnap;
				}
				if (snaptouse!=null) {
					log.debug("Got snapshot with " + snaptouse.getParties().size() + " parties, leaving " + snapshots.size());
					updateRecFromSnap(snaptouse, rec, softphone.toDialString());
				}
			}
			tidyOnEnd();
			softphone.stop();
			// Only recordings that had a start move the reference time used by onTimeout.
			if (!rec.isNoStart()) lastCleanStart=rec.getStartTime().getTime();
			rec.addBackupOwner(softphone.toDialString());
			// Decided on this thread before queuing because isRecordingWanted consumes
			// dropthisone; the queued job only acts on the result.
			final boolean wanted=isRecordingWanted(rec);
			recordingendq.spawn("onRecordingEnded",new Runnable() {
				public void run() {
					try {
						if (wanted) {
							processRecording(rec);
						} else {
							deleteRecording(rec);
						}
					} catch (Exception e) {
						log.warn("Processed failed",e);
						Alarms.generateAlarm("alarms.softphone.processfailed", 2, rec.getFileName(), e.getMessage());
					}
				}
			});
			// STOPPED is sent after queuing, not after the file work completes.
			tellUnify(STOPPED + UnifyPortPoolController.getInstance().Stn(softphone) + SocketHelper.Parameter("INUM", Long.toString(rec.getInum())));
			if (this.isMediaStarted()) {
				this.goConnected();
			} else {
				this.goSteadyState();
			}
			checkRecording();
		}
	}
	public static void updateRecFromSnap(CallDetailSnapshot snap, Recording rec, String stn) {
		// Owners are the snapshot's owners plus the agent IDs of parties whose number is an owner;
		// e.g. owner "2001" with party 2001 having agent "A7" gives owners 2001 and A7. The
		// LinkedHashSet keeps order and drops duplicates, and every party is added whether or not
		// it is an owner.
		LinkedHashSet<String> owners=new LinkedHashSet<String>();
		for (String owner:snap.getOwners()) {
			owners.add(owner);
		}
		log.debug("updateRecFromSnap - clearing " + owners.size()+" owners");
		if (owners.size()==0) {
			log.error("NO OWNERS for recording ending on "+stn);
		}
		ArrayList<RecordingParty> parties=snap.getParties();
		for (RecordingParty party:parties) {
			rec.addParty(party);
			if (owners.contains(party.getNumber())) {
				String agentid=party.getAgentId();
				if (agentid!=null && agentid.length()>0) {
					log.debug("Adding owner " + agentid);
					owners.add(agentid);
				}
			}
		}
		for (String owner:owners) {
			rec.addOwner(owner);
		}
		if (snap.getUcid()!=null) rec.setUniversalcallid(snap.getUcid());
		// Service name is copied only when a VDN number is present.
		if (snap.getVdnnumber()!=null) {
			rec.setServiceNumber(snap.getVdnnumber());
			rec.setServiceName(snap.getVdnname());
		}
		rec.setIncoming(snap.isIncoming());
		rec.addUnifyData(snap.getXml());
	}
	protected void goSteadyState() {
		// Unmasks after going idle so the next call does not start paused.
		goIdle();
		setMask(false);
	}
	/*
	 * Call back from OCP Handler.
	 */
	protected void onInfoUpdated(Recording rec) {
		tellUnifyUpdated(rec);
	}
	protected void onPartyAdded(Recording rec) {
		tellUnifyUpdated(rec);	
	}
	
	/**
	 * Only state 5 is handled. A null current recording also leads to the faulty branch. Example
	 * with a 4-hour maximum: a recording without a start whose last clean start was 4 h 10 m ago
	 * gives 4 h 10 m 30 s, about 4.175 h, which exceeds 4, so the phone goes faulty instead of
	 * breaking.
	 */
	@Override
	public void onTimeout(int state) {
		if (state==5) {
			log.debug("Chopping call segment on " + softphone.toDialString());
			
			// break the segment unless the call has run past the maximum duration since its last clean start
			if ((currentRecording!=null) && 
					(!currentRecording.isNoStart() || (lastCleanStart==0) || 
							!((System.currentTimeMillis()-((double)lastCleanStart-30*1000))/(1000*60*60)>SystemBean.getInstance().getMaxCallDuration()))) {
				softphone.breakRecording();
			} else {
				softphone.goFaulty("alarms.softphone.callstopped",null);
			}
		}
	}
	/**
	 *
	 * Called from the recording end queue
	 *
	 */
	private void processRecording(Recording rec) {
		// The recording is written before the recorder stores it; runs on the end queue thread.
		Recorder recorder=SystemBean.getInstance().getRecorder();
		rec.write();
		recorder.storeRecording(rec);
	}
	protected void deleteRecording(Recording rec) {
		// Deletes the files by INUM, then logs the UCID and INUM for the deleted recording.
		if (rec==null) {
			log.error("Deleting null recording on " + softphone.toDialString());
			return;
		}
		deleteRecording(rec.getInum());
		UCID ucid=rec.getUniversalcallid();
		log.info("UCID:"+(ucid==null?"null":ucid.toFullString())+" INUM:"+rec.getInum()+" DELETED");
	}
	public void startBeep() {
		// The beep cycle time is converted from seconds to milliseconds and plays
		// wav/beep<codec>.wav under the witness home; beepPlaying stops a second call from
		// restarting it.
		if (!beepPlaying) {
			log.debug("Starting to beep");
			int beepCycleTime=SystemBean.getInstance().getBeepCycleTime()*1000;
			File wavdir=new File(CSCMProperties.getWitnessHome(),"wav");
			softphone.playFile(new File(wavdir,"beep"+getPortmode().getCodec()+".wav"),beepCycleTime);
			beepPlaying=true;
		} else {
			log.debug("Already beeping");
		}
	}
	@Override
	public void onTick() {
		// Ticks reach the OCP handler only while a recording that needed OCP is in progress.
		if (ocpHandler!=null) ocpHandler.onTick();
	}
	/**
	 * Lamp 263 in colour 3 updates lineLampMode and raises an alarm at mode 0; every other lamp
	 * event goes to the OCP handler if present.
	 */
	@Override
	public void onLampUpdated(LampModeEvent event) {
		log.debug("Got lamp update for Lamp="+event.getLamp()+" colour="+SoftPhone.colors[event.getLampColor()]+" mode="+SoftPhone.lampmodes[event.getLampMode()]);
		if ((event.getLamp()==263) &&(event.getLampColor()==3)) {
			log.debug("Setting lineLampMode = "+event.getLampMode());
			lineLampMode=event.getLampMode();
			if (event.getLampMode()==0) {
				Alarms.generateAlarm("alarm.softphone.brokenflutter", 1,softphone.toDialString(),Integer.toString(event.getLamp()));
			}
		} else {
			if (ocpHandler!=null) ocpHandler.onLampUpdated(event);
		}
	}
	@Override
	public void onDisplayUpdated(DisplayUpdatedEvent event) {
		if (ocpHandler!=null) ocpHandler.displayUpdated(event);
	}
	/**
	 * Accepts every call here.
	 */
	public boolean isCallWanted(boolean incoming,String vdn,RecordingParty[] parties) {
		return true;
	}
	public void dropRecording() {
		dropthisone=true;
	}
	public boolean isRecordingWanted(Recording rec) {
		// A null or zero UCID with a duration under rec.keepnullucids (default 5) marks the call
		// to drop. It is also dropped when 1000 times the duration is under rec.mincallduration
		// (default 250), e.g. duration 0 gives 0 < 250. The flag is reset whenever a drop happens.
		UCID ucid=rec.getUniversalcallid();
		if (((ucid==null) || (ucid.longValue()==0))&&(rec.getDuration()<CSCMProperties.getInt("rec.keepnullucids", 5))) {
			dropthisone=true;
		}
		if (dropthisone || ((1000*rec.getDuration())<CSCMProperties.getInt("rec.mincallduration", 250))) {
			dropthisone=false;
			return false;
		}
		return true;
	}
	@Override
	public String getOwnerForStatusDisplay() {
		StringBuffer sb=new StringBuffer();
		synchronized (snapshots) {
			if (softphone.getState()==SoftPhone.ACTIVE && (snapshots.size()>0)) {
				CallDetailSnapshot snap=snapshots.get(snapshots.size()-1);
				for (String owner:snap.getOwners()) {
					if (sb.length()>0) sb.append(" ");
					sb.append(owner);
				}
				return(sb.toString());
			}
			if (currentRecording!=null) {
				for (int i=0;i<currentRecording.getOwners().length;i++) {
					if (sb.length()>0) sb.append(" ");
					sb.append(currentRecording.getOwners()[i]);
				}
			}
		}
		return(sb.toString());
	}
	
	public void tellUnifyUpdated(Recording rec)  {
		// Sent only while notify is set; format is UPDATE, station, INUM parameter, a space, then
		// the recording's XML.
		if (notify) {
			StringBuffer msg=new StringBuffer(UPDATE);
			msg.append(UnifyPortPoolController.getInstance().Stn(softphone));
			msg.append(SocketHelper.Parameter("INUM",Long.toString(rec.getInum())));
			msg.append(" ");
			msg.append(rec.xmlcontents());
			tellUnify(msg.toString());
		}
	}
	public void tellUnifyOnline() {
		tellUnify(ONLINE+UnifyPortPoolController.getInstance().Stn(softphone));
	}
	public void tellUnifyFaulty() {
		tellUnify(ERROR+UnifyPortPoolController.getInstance().Stn(softphone));		
	}
	public void tellUnifyHungup() {
		tellUnify(HUNGUP+UnifyPortPoolController.getInstance().Stn(softphone));		
	}
	public void tellUnify(String msg) {
		// Broadcasts to every connected Unify unless isReportedToUnify returns false.
		if (isReportedToUnify()) UnifyPortPoolController.getInstance().tellAllUnifys(msg);
	}
	protected boolean isReportedToUnify() {
		return true;
	}
	public CallObserver getObserver() {
		return obs;
	}
	public void setObserver(CallObserver obs) {
		this.obs=obs;
	}
	public boolean isBusyOrRecentlyFreed() { // within last 10 secs
		 long now=System.currentTimeMillis();
		 log.debug("isBusyOrRecentlyFreed? wentFree="+wentFree+" ("+(now-wentFree)+"ms ago). State="+(softphone==null?"NULL":softphone.getStateToString()));
		 // Busy if freed less than 10000 ms ago or the softphone is not IDLE; a null softphone
		 // counts only through the timer.
		 return (((now-wentFree)<10000)||(((softphone!=null) && (softphone.getState()!=SoftPhone.IDLE))));
	}
	public String getNumber() {
		return softphone.toDialString();
	}
	public int getState() {
		return softphone.getState();
	}
	public void goIdle() {
		softphone.goIdle();
		insetup=false;
		checkRecording();
	}

	public void goSetup() {
		// Default setup timeout is 30.
		goSetup(30);
	}
	public void goSetup(long timeout) {
		// Setup suppresses recording until the phone leaves setup through another transition.
		softphone.goSetup(timeout);
		insetup=true;
		checkRecording();
	}
	public void goConnected() {
		// Maximum call duration times 3600, the same unit onTimeout treats as hours.
		goConnected(3600*SystemBean.getInstance().getMaxCallDuration());
	}
	public void goConnected(long timeout) {
		softphone.goConnected(timeout);
		insetup=false;
		checkRecording();
	}
	public void goConnectedIfActive() {
		// Recording is re-evaluated only when the softphone actually switched to connected.
		if (softphone.goConnectedIfActive(0)) {
			insetup=false;
			checkRecording();
		}
	}
	public void goActive() {
		goActive(3600*SystemBean.getInstance().getMaxCallDuration());
	}
	public void goActive(long timeout) {
		insetup=false;
		softphone.goActive(timeout);
		checkRecording();
	}
	
	public void externalStop() {
		// Marks the recording as stopped by Unify and passes its parties, or the snapshot's when
		// it has none, to EQConnectThread before disabling recording.
		Recording rec=currentRecording;
		if (rec!=null) {
			rec.setUnifybroke(true);
			RecordingParty[] ptys=rec.getParties();
			if ((ptys==null) || (ptys.length==0)) {
				CallDetailSnapshot snap=getSnapshot();
				if (snap!=null) {
					ArrayList<RecordingParty> parties= snap.getParties();
					ptys=parties.toArray(new RecordingParty[parties.size()]);
				}
			}
			EQConnectThread.getInstance().onUnifyStop(ptys);
		}
		setRecording(false);
	}
	public void setRecording(boolean record) {
		// Unmutes only on the transition from disabled to enabled, and only with rec.autounmask.
		if (!recordenabled) {
			if (record && CSCMProperties.getBoolean("rec.autounmask", true)) {
				softphone.setMute(false);
			}
		}
		recordenabled=record;
		checkRecording();
	}
	public boolean isRecordingEnabled() {
		return recordenabled;
	}
	private void checkRecording() {
		// Records only when enabled and not in setup; every other combination turns recording off.
		if (recordenabled && !insetup) {
			softphone.setRecording(true);
		} else {
			softphone.setRecording(false);
		}
	}
	public String getController() {
		// Empty string when no controller is in charge, as in fallback mode.
		return controller==null?"":controller.getURL();
	}
	
}
