package com.velvorix.cscm.recording;

import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;

/**
 * Interface specifying what a service must do to be notified of soPhone events.
 * In most cases the specified action is overriddent in the service, and for certain
 * always the service.onXXX() method must be called as well.
 * 
 */
public abstract class SoftPhoneOwner {
	/**
	 * Read once when the class loads; setting cscm.disablecompress turns compression off for every
	 * owner.
	 */
	private static boolean allowcompress = !CSCMProperties.getBoolean("cscm.disablecompress", false);
    protected SoftPhone softphone = null;
    private PortMode portmode = null;
    private boolean media = false;
    
	/**
	 * Set the port mode
	 */
	public void setPortmode(PortMode portmode) {
		this.portmode = portmode;
	}

	/**
	 * Get the port mode
	 */
	public PortMode getPortmode() {
		return portmode;
	}

	/**
	 * Store locally a reference to the SoftPhone.
	 * @param sp the SoftPhone
	 */
	public void setSoftPhone(SoftPhone sp) {
		softphone = sp;
	}
	
	/**
	 * Return the owner softphone
	 * @return the SoftPhone
	 */
	public SoftPhone getSoftPhone() {
		return softphone;
	}

	/**************************************************
	 * Publics
	 **************************************************/

    /**
     * Callback when a soPhone goes faulty
     */
    public void onFaulty(String alarm, String param) {
    	// Clears the media flag so a fault is not hidden by a mediaStopped event that never comes.
    	media = false; 				/* in case mediaStopped() event is never sent */
    }

    /**
     * Callback when a soPhone shuts down
     */
    public void onShutdown() {
    	media = false; 				/* in case mediaStopped() event is never sent */
    }

    /**
     * Callback when a soPhone times out
     */
    public void onTimeout(int currentstate) {
    	// The default turns any timeout in SETUP, CONNECTED, ACTIVE or IDLE into a fault with a
    	// one minute retry.
    	softphone.goFaulty("alarms.softphone.timedout", softphone.getStateToString());
    }

    /**
     * Callback when soPhone state goes from REGISTERING to IDLE
     */
    public void onRegistered() {
    	// The default moves a freshly registered port straight to IDLE and on hook.
    	softphone.goIdle();
    }

    /**
     * Callback for change of lamp state
     */
    public void onLampUpdated(LampModeEvent event) {
    }

    /**
     * Callback for whatever is on the LCD screen
     */
    public void onDisplayUpdated(DisplayUpdatedEvent event) {
    }

    /**
 	 * Callback for digits detected.
 	 */
    public void onDigitsDetected(String digits) {    	
    }

    /**
 	 * Callback for ringing soPhone.
 	 */
    public void onRinging() {    	
    }
    
    /**
     * Handle the hangup, 99.99% of the time you need to override this.
     * Note closing port will trigger one of these, so check for soPhone null
     */
    public void onHangup() {
    }
    
    /**
     * Callback when soPhone drops to one other party
     */
    public void onDropToOneOtherParty() {
    }

    /**
     * Periodic callback
     */
    public void onTick() {
    }
    
    /**
     * Callback when a call hits active
     */
    public abstract Recording onRecordingStarted(UCID ucid);
    
    /**
     * Callback when a recording stopped. Should be synchronized on the Recording.
     */
    public void onRecordingEnded(Recording recording, byte rtppayloadtype) {
    }

    /**
 	 * Callback called soon as the media started started.
 	 */
    public void onMediaStarted(MediaStartEvent event) {
    	setMediaStarted(true);
    }

    /**
     * Set the state received by the media received.
     */
    protected void setMediaStarted(boolean on) {
    	media = on;
    }
    
    /**
 	 * Callback received when media stopped.
 	 */
    public void onMediaStopped(MediaStopEvent event) {
    	setMediaStarted(false);
    }

    /**
     * If off then there's a problem.
     */
    public boolean isMediaStarted() {
    	return media;
    }
    
    /**
 	 * Callback for play file ending.
 	 */
    public synchronized void onPlayStopping(String filename) {
    }

    /**
     * Text to display when asked for owner in soPhone table.
     */
    public String getOwnerForStatusDisplay() {
    	// Shown in the SNMP owner column; it must not be null because populate calls getBytes on
    	// it.
    	return "";
    }

    /**
     * Set the UCID for this recording
     */
	public boolean setUCID(Long ucid) {
		return true;
	}

	/**
	 * Compression allowed checker
	 */
	public boolean allowCompress() {
		return allowcompress;
	}

}
