package com.velvorix.cscm.recording;

import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.jtapi.CallObserver;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;

import org.apache.log4j.Logger;

/**
 * SPO for softphones that are used for the confrecorder. They are reused as
 * many times as we like until they go faulty.
 * 
 *
 */
public class ConfRecSPOwner extends AutoAnswerRecSPOwner {
	private static Logger log = Logger.getLogger(ConfRecSPOwner.class);
	
	public static final int LOCAL_SSC_TIMEOUT = 30; // setup timeout for a conf softphone.
			    
	
	private boolean hungup = false;
	
	/* we do have to set idle so the softphone is left in the correct state as well as flag an
	 * available sscport.
	 */
	public Recording onRecordingStarted(UCID ucid) {
		
		log.debug("ConfRecSPOwner onRecordingStarted "+ucid+" on "+softphone.toDialString());
		
		
		// State 2 is idle: a recording on an idle port does not get a release, so the port is put
		// back to idle below.
		boolean gobacktoidle = softphone.getState() == SoftPhone.IDLE;
	
		// mark the port busy before the recording is constructed, so it is not
		// handed out for another call meanwhile.
		if (!gobacktoidle) {
			// The port is marked busy before the recording is built, so it is not handed out for
			// another call meanwhile.
			SSCPool.getInstance().notIdle(this, true);
		}
		
		Recording rec = super.onRecordingStarted(ucid);	// audit the call
				
		// here we set it back to idle, as there won't be a release
		if (gobacktoidle) {
			goIdle();
		}
		
		return rec;
	}
	
	/** in this case we hang up on ourselves (the SSC) but we may not
	 * have heard about it.
	 */
	public void hangup() {
		hungup = true;
		// The port is made available at once, as the hangup event for our own hangup may never
		// come.
		SSCPool.getInstance().isAvailable(softphone.toDialString());
		
		super.hangup();
	}
	
	public void goSetup() {
		clear();
		hungup = false;
		// Conference ports use their own setup timeout, LOCAL_SSC_TIMEOUT of 30.
		goSetup(LOCAL_SSC_TIMEOUT);
	}
	
	public void onFaulty(String alarm, String param) {
		hungup = false;
		// A faulty port is taken out of the SSC pool; onRegistered adds it back.
		SSCPool.getInstance().removeSSCPort(this.getNumber());
		
		super.onFaulty(alarm, param);
	}
	
	public void onRegistered() {
		hungup = false;
		super.onRegistered();
		SSCPool.getInstance().addSSCPort(this);
	}
	
	
	public boolean isOCPOnByDefault() {
		return false;
	}
	
	public boolean isOCPRequired() {
		return false;
	}
	
	/**
	 * drop the current recording and hang up.
	 */
	public void dropRecording() {
		log.debug("Dropping current recording on " + softphone.toDialString());
		super.dropRecording();
		hangup();
	}
	
	/**
	 * ignored while in setup. Otherwise go back to idle, flag the port
	 * available and release it from the observer.
	 */
	public void onHangup() {
		log.debug("ConfRecSPOwner got Hangup on "+softphone.toDialString());
		
		// A hangup during setup (state 3) is ignored, leaving the setup timeout in charge.
		if (softphone.getState() == SoftPhone.SETUP) {
			log.warn("Was in setup - may retry");
	
			return;
		}
		
		super.onHangup();
		goIdle();
		SSCPool.getInstance().isAvailable(softphone.toDialString());
		CallObserver.removeStickyPort(this);
	}
	
	/** recording ended - go back to connected if currently hooked up and hadn't hung up.
	 */
	public void onRecordingEnded(Recording rec, byte rtppayloadtype) {
		super.onRecordingEnded(rec, rtppayloadtype);
		
		// After the recording ends, the port stays connected for reuse unless it was hung up or is
		// already idle.
		if (!hungup && softphone.getState() != SoftPhone.IDLE)
			goConnected();
		else {
			log.debug("Going idle on recording end as hung up/idle already on "+softphone.toDialString());
			goIdle();	// we hung up prior as recording was about to end, or it's already idle
			SSCPool.getInstance().isAvailable(softphone.toDialString());
		}
	}
	
	public void onMediaStarted(MediaStartEvent event) {
    	// The port is already idle while media is starting, so the call is hung up instead of
    	// recording.
    	if (softphone.getState() == SoftPhone.IDLE) {
    		// we just tried to hang up on the softphone, but it was too slow, so
    		// put breaks on the recording asap.
    		log.warn("Race condition. Port already back to idle when media started.");
    		hangup();
    	} else 
    		super.onMediaStarted(event);
	}
	
	public void onMediaStopped(MediaStopEvent event) {
		// Media stop ends the recording only when external hangup and conf.hanguponmediastop are
		// both enabled; otherwise just the media flag is cleared.
		if (CallObserver.isHanguponexternal() && CSCMProperties.getBoolean("conf.hanguponmediastop",false))	// not if we are ignoring external recording end events...
			super.onMediaStopped(event);
		else
			this.setMediaStarted(false);
	}
	
	/**
	 * if we time out in setup, flag the port available to the sscpool and
	 * release it from the observer.
	 */
	public void onTimeout(int state) {
		super.onTimeout(state);
		// After a setup timeout the base class goes idle, then the port is made available and
		// released from the observer.
		if (state == 3){
			SSCPool.getInstance().isAvailable(softphone.toDialString());
			CallObserver.removeStickyPort(this);
		}
	}	
}
