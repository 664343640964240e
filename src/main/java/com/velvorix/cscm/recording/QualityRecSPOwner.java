package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.StnBulkStnRange;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.EQBCopyThread;
import com.velvorix.cscm.engine.EQBThread;
import com.velvorix.cscm.engine.SocketHelper;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.log4j.Logger;

/**
 * Port owner driven by an eQB connection for quality monitoring: it can dial out and replay files,
 * pipe in another phone's audio, or service-observe a target and record it in numbered segments.
 */
public class QualityRecSPOwner extends ServObsRecSPOwner {
    private static Logger log = Logger.getLogger(QualityRecSPOwner.class);
    private boolean replayport = false;
    private EQBThread eqb = null;
    private String lastdialled;
	InputStream inputstream;
	String inputFileName;			// UNC name of the file currently loaded for play
	private int segmentnum = 0;		// used to construct name of recording segments
	private String root = null;		// root of file name to copy recordings to; null => no copy

	public void setEqb(EQBThread eqb) {
		this.eqb = eqb;
	}
	
	/**
	 * If we have an EQB to control us, let them know our channel identifier
	 * once we are up
	 */
	public void onRegistered() {
		super.onRegistered();
		super.setRecording(false);
		super.clearTarget();
		if (eqb != null) {
			String chanparam = eqb.IC(softphone);
			if (chanparam != null) {
				StringBuffer buff = new StringBuffer("1 ONLINE");
				buff.append(chanparam);
				telleQB(buff.toString());
			}
		}
	}
	
	/**
	 * Returns this port to idle, with no recording and no target
	 */
	public void reset() {
		super.setRecording(false);
		super.clearTarget();
		goIdle();
	}
	
	/**
	 * Over-ridden so that any monitor pipe is released on hangup.
	 */
	public void onHangup() {
		softphone.cancelPipe();
		super.onHangup();
	}
	
	/**
	 * This is the default value of the capability flag, which controls whether we attempt
	 * to drive the lamp or not.
	 */
	public boolean isOCPOnByDefault() {
		return false;
	}
	

	protected boolean isFallbackOnByDefault() {
		return false;
	}
	
	/* if we are currently being used for replay, we should not beep */
	protected boolean mayNeedToBeep() {
		if (replayport) return false;
		return super.mayNeedToBeep();
	}

	/** Next 5 methods support Quality Monitoring and allow it to control the servers.
	 * 1) the call method, which is passed a dialstr
	 * 2) the play method, which plays a file
	 * 3) the stopPlaying method, which stops play
	 * 4) the pipeFrom method, which sets up a pipe to monitor
	 * 5) cancel a pipe
	 */
	public void call(String digits) {
		// Any CALL drops an existing monitor pipe and marks this as a replay port, so lamp and
		// media events stop reaching the observe logic even when the call is then rejected.
		softphone.cancelPipe();
		replayport = true;
		if (digits == null || digits.length() == 0) {
			telleQBError(1002, false, "DIGITS", digits);
			return;
		}
		
		if (softphone.getState() != SoftPhone.IDLE &&
			softphone.getState() != SoftPhone.CONNECTED) {
			log.error("Invalid state when eQB tried to CALL");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
		
		// Only states 2 and 4 get this far; from 4 the phone is put on hook first so that the
		// off-hook and dial below start a fresh call.
		if (softphone.getState() != SoftPhone.IDLE)
			softphone.setOnhook();
		
		softphone.setOffhook();
		softphone.dial(digits);
		lastdialled = digits;
		goConnected();
		confirm();
	}
	
	private void confirm() {
		if (eqb != null) eqb.confirm(softphone);
	}
	
	public String getOwnerForStatusDisplay() {
		if (replayport) return lastdialled == null ? "" : lastdialled;
		else return super.getOwnerForStatusDisplay();
	}

	/**
	 * Opens the current replay file for play. If it hasn't changed, then it's a no-op,
	 * other than setting the offset.
	 * 
	 * @param uncname UNC name of the file to play
	 * @param offsetms offset in milliseconds
	 */
	public void play(String uncname, int offsetms) {
		if (offsetms < 0) {
			telleQBError(1002, false, "OFFSET", Integer.toString(offsetms));
			return;
		}
		
		if (softphone.getState() == SoftPhone.ACTIVE ||
			softphone.getState() == SoftPhone.CONNECTED) {
			try {
				// The file is reopened only when the UNC name changes; replaying the same name
				// just seeks to the new offset on the stream already loaded.
				if (!uncname.equals(inputFileName)) {
					String url = EQBCopyThread.uncToURL(uncname);
					log.debug("opening for play: " + url);
					NtlmPasswordAuthentication auth = EQBCopyThread.getInstance().getNTLMAuth();
					// Without NTLM credentials from the copy thread, the SMB file is opened with
					// jcifs default authentication.
					SmbFile smb = auth != null ? new SmbFile(url, auth) :  new SmbFile(url);
					softphone.loadFile(new SmbFileInputStream(smb));
					// This is set only after loadFile returns, so a failed open leaves the
					// previous name and the next PLAY of the same file tries again.
					inputFileName = uncname;
				}
				
				softphone.play(offsetms);
				goActive();
				confirm();
			}
			catch (MalformedURLException ex) {
				telleQBError(1002, false, "FILE", "\"" + uncname + "\"");
			}
			catch (IOException e) {
				telleQBError(1005, false, uncname, e.getMessage());
			}
		}
		
		else {
			log.error("Invalid state when eQB tried to PLAY");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);	
		}
	}
	
	public void stopPlaying() {
		if (!softphone.isUsable()) {
			log.error("Invalid state when eQB tried PLAY OFF");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
		
		softphone.stop();
		// After stopping play the port goes back to connected unless the softphone is already in
		// state 2.
		if (softphone.getState() != SoftPhone.IDLE)
			goConnected();
		confirm();
	}
	
	public void pipeFrom(SoftPhone monitored) {
		if (softphone.getState() != SoftPhone.ACTIVE &&
			softphone.getState() != SoftPhone.CONNECTED) {
			log.error("Invalid state when eQB tried to MONITOR");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
		
		softphone.pipeInputFrom(monitored);
		softphone.setSendCopies(true);
		goActive();
	}

	public void cancelPipe() {
		// The pipe is cancelled before the state check, so even a rejected MONITOR OFF leaves no
		// pipe running.
		softphone.cancelPipe();

		if (!softphone.isUsable() || softphone.getState() == SoftPhone.IDLE) {
			log.error("Invalid state when eQB tried MONITOR OFF");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
		}
		
		else
			goConnected();
	}

	/**
	 * either an extn or virtual extn
	 */
	public void setTarget(String target) {
		// drop any monitor pipe
		softphone.cancelPipe();
		
		if (target == null || target.length() == 0) {
			log.error("Invalid target");
			telleQBError(1002, false, "TARGET", target);
			return;
		}
		
		// A target is accepted only in state 2; in any other state the request is reported as
		// error 1006.
		if (softphone.getState() != SoftPhone.IDLE) {
			log.error("Invalid state " + softphone.getLocalizedState(null) + " when eQB tried to SERVICEOBSERVE");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
		
		try {
			// Cleared before parsing, so lamp and media events go to the observe logic from now on
			// even if the target turns out to be invalid.
			replayport = false;
			StnRange targetrng = new StnBulkStnRange();
			targetrng.init(null, target, SystemBean.getLocalized("general.label.eqb"));
			softphone.setTargetStation(targetrng.getBase(), targetrng);
			super.setRecording(false);
			super.setTarget(target);
			confirm();
			ConfigHistory.QualityMonitoring(targetrng);
		} catch (Exception e) {
			Alarms.generateAlarm("alarms.softphone.invalidtarget",
					 2,
					 softphone.toDialString(),
					 target);
			goIdle();
			if (eqb != null)
				eqb.sendErr(1002, false, softphone, "TARGET", target);
		}
	}

	public void clearTarget() {
		super.clearTarget();
		softphone.cancelPipe();
		confirm();
	}
	
	// called by eQB to set recording mode
	public void startRecording(String uncfileroot) {
		if (softphone.getState() != SoftPhone.SETUP	&&
			softphone.getState() != SoftPhone.IDLE		&&
			softphone.getState() != SoftPhone.CONNECTED) {
			log.error("Invalid state when eQB tried to START");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
		
		// Segment numbering restarts at 0 for each START, so a new root gets files ending in
		// 0.wav, 1.wav and so on.
		segmentnum = 0;
		root = uncfileroot;
		super.setRecording(true);
		confirm();
	}
	
	// called by eQB to stop recording
	public void stopRecording() {
		if (softphone.getState() != SoftPhone.SETUP &&
			softphone.getState() != SoftPhone.ACTIVE &&
			softphone.getState() != SoftPhone.CONNECTED) {
			log.error("Invalid state when eQB tried to STOP");
			telleQBError(1006, false, softphone.getLocalizedState(null), null);
			return;
		}
	
		super.setRecording(false);
		confirm();
	}
	
	/* returns to connected if there is a target, otherwise to idle */
	public void onRecordingEnded(Recording rec, byte rtppayloadtype) {
		tidyOnEnd();
		
		if (eqb != null) {
			StringBuffer msg = new StringBuffer("1 STOPPED ");
			msg.append(eqb.IC(softphone));
			// COUNT is the segment number before the increment below, the same value that STARTED
			// reported for this segment.
			msg.append(SocketHelper.Parameter("COUNT", Integer.toString(segmentnum).trim()));
			telleQB(msg.toString());
		}
		
		String target = softphone.getDialTargetStation();
		// While a target is still set, the port stays ready to record the next segment instead of
		// going idle.
		if (target != null && target.length() > 0) goConnectedIfActive(); 
		else goIdle();

		// if no root filename, don't arrange to copy
		if (root == null) return;

		// The segment number is advanced only when a copy is queued, so with no root every
		// STARTED/STOPPED pair reports the same COUNT.
		EQBCopyThread.getInstance().queueCopy(rec.getInum(), root + (segmentnum++) + ".wav");
	}
	
	/**
	 * Broadcast to state machine when recording starts
	 */
	public Recording onRecordingStarted(UCID ucid) {
		// A recording that starts while the softphone is in state 2 is refused by returning null,
		// and no STARTED is sent.
		if (softphone.getState() == SoftPhone.IDLE) return null;	// abort
		
		if (eqb != null) {
			StringBuffer msg = new StringBuffer("1 STARTED ");
			msg.append(eqb.IC(softphone));
			msg.append(SocketHelper.Parameter("COUNT", Integer.toString(segmentnum)));
			telleQB(msg.toString());
		}
		
		return super.onRecordingStarted(ucid);
	}
	
	public void onLampUpdated(LampModeEvent lme) {
		if (!replayport) super.onLampUpdated(lme);
	}
	
	public void onMediaStarted(MediaStartEvent mse) {
		if (!replayport) super.onMediaStarted(mse);
		else setMediaStarted(true);
	}
	
	public void onMediaStopped(MediaStopEvent mse) {
		if (!replayport) super.onMediaStopped(mse);
		else setMediaStarted(false);
	}

	/**
	 * Over-ridden so we know to report back to the EQB
	 */
	public void onFaulty(String alarm, String param) {
		// Recording is switched off before the superclass marks the port faulty; the eQB then gets
		// an out-of-band 1007.
		super.setRecording(false);	// if there was one.
		super.onFaulty(alarm, param);
		if (eqb != null) {
			eqb.sendErr(1007, true, softphone, null, null);
		}
	}
	
	/** this method sends an error message back to the quality monitoring system
	 * and marks the softphone faulty if it is usable
	 * 
	 * @param code
	 * @param outband
	 * @param param1
	 * @param param2
	 */
	private void telleQBError(int code, boolean outband, String param1, String param2) {
		log.error("telling eqb error: " + code + " " + softphone.toDialString());
		String alarm = "err.eqb." + Integer.toString(code).trim();
		if (eqb != null)
			eqb.sendErr(code, outband, softphone, param1, param2);
		
		if (softphone.isUsable())
			softphone.goFaulty(alarm, param1);
	}
	
	private void telleQB(String msg) {
		if (eqb != null) eqb.sendIfUp(msg);

	}
	
	protected boolean isReportedToUnify() {
		return false;
	}
	
	public boolean allowCompress() {
		return false;
	}
}
