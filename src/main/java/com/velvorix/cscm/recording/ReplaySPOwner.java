package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class is the SPOwner associated with the special soft phones used
 * for replaying recorded messages to the user.
 */
public class ReplaySPOwner extends SoftPhoneOwner {
    private static Logger log = Logger.getLogger(ReplaySPOwner.class);

    /**
     * Text shown for status display; empty until a call is placed and cleared again on hangup, so
     * an idle replay phone shows nothing.
     */
    private String digits = "";

    protected boolean isFallbackOnByDefault() {
        return false;
    }

    public boolean isOCPOnByDefault() {
        return false;
    }

    public boolean isOCPRequired() {
        return false;
    }

    /**
     * When a call is abandoned, we want the softphone to remain usable, so we
     * treat abandoning a call to the replay service as a normal disconnection.
     */
    public void onHangup() {
        // Clear the dialled number before going idle so the status display does not show a stale
        // number.
        digits  = "";
        softphone.goIdle();
    }

    /**
     * Start a call (regardless of present state)
     */
    public void call(String digits) {

        // First, hang up any call that might be in progress (state 2 is idle).
        if (softphone.getState() != SoftPhone.IDLE) {
            softphone.setOnhook();
        }

        // Go off hook, and dial the number.

        softphone.setOffhook();
        softphone.dial(digits);
        // Stored only after dialling so the status display reflects the number actually dialled.
        this.digits = digits;
        // Set the timeout to match the maximum call duration
        softphone.goConnected(SystemBean.getInstance().getMaxCallDuration() * 3600);
    }

    /**
     * Get any text associated with the owner that might be
     * useful for purposes such as display on a status map.
     *
     * @return String
     */
    public String getOwnerForStatusDisplay() {
        return digits;
    }

    /**
     * Terminate any call up on this softphone.
     */
    public void hangup() {
        softphone.goIdle();
    }

    /**
     * Play a file.
     *
     * @param file a file to load for playing or null to just re-use any loaded file.
     * @param offset the offset into the file to commence playing, or 0 to play
     * from the beginning.
     */
    public void play(File file, int offset) {
        // state 4 is connected
        if (softphone.getState() != SoftPhone.CONNECTED) {
            // Playing is only allowed while connected; in any other state the request is logged
            // and dropped without loading the file.
            log.warn("Softphone " + softphone.toDialString() + " playing file when state=" + softphone.getStateToString());
            return;
        }

        if (file != null) {
            try {
                // If loading fails the error is only logged and play still proceeds below, using
                // whatever file was loaded before.
                softphone.loadFile(file);
            } catch (IOException e) {
                log.error("io exception loading file for play: " + e.getMessage());
            }
        }

        // Play timeout is the maximum call duration times 3600, e.g. a maximum of 2 gives 7200.
        softphone.play(offset);
        // Set the timeout to match the maximum call duration
        softphone.goActive(SystemBean.getInstance().getMaxCallDuration() * 3600);

    }

    /**
     * Play a file from the start
     * @param file the file to play.
     */
    public void play(File file) {
        play(file, 0);
    }

    /**
     * Play a previously loaded file from the given position
     * @param offset
     */
    public void play(int offset) {
        play(null, offset);
    }

    /**
     * Stop playing.
     */
    public void stop() {
        // state 5 is playing
        if (softphone.getState() != SoftPhone.ACTIVE) {
            // Stop only makes sense while playing; otherwise nothing changes and the timeout is
            // not reset.
            log.warn("Softphone " + softphone.toDialString() + " stopping play when state=" + softphone.getStateToString());
            return;
        }

        softphone.stop();
        // Set the timeout to match the maximum call duration
        softphone.goConnected(SystemBean.getInstance().getMaxCallDuration() * 3600);
    }

    /**
     * Always returns null.
     * @param ucid The UCID reported in the digits tones on the call
     * @return null
     */
    public Recording onRecordingStarted(UCID ucid) {
        return null;
    }

    /**
     * A play has stopped/been stopped. Go connected, and reset
     * the timeout.
     * @param filename the name of the file started
     */
    public synchronized void onPlayStopping(String filename) {
        // Unlike stop(), the state mismatch is only logged and the phone still goes connected with
        // a fresh timeout.
        if (softphone.getState() != SoftPhone.ACTIVE) {
            log.warn("Softphone " + softphone.toDialString() + " playing file when state=" + super.softphone.getStateToString());
        }
        // Set the timeout to match the maximum call duration
        softphone.goConnected(SystemBean.getInstance().getMaxCallDuration() * 3600);
    }


    /**
     * Not reported to Unify.
     * @return false, always
     */
    protected boolean isReportedToUnify() {
        return false;
    }



}
