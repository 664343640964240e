package com.velvorix.cscm.recording;

import com.velvorix.cscm.engine.DeleterThread;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.DMCCException;
import com.velvorix.dmcc.messages.GetCallInformationResponse;
import com.velvorix.dmcc.messages.MediaStartEvent;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class is the SPOwner associated with the softphones used
 * specifically to retain the last call of the station
 * that the softphone is connected to.
 */
public class RetainSPOwner extends AutoAnswerRecSPOwner {
    private static Logger log = Logger.getLogger(RetainSPOwner.class);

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
     * Answer any incoming calls
     */
    public void onRinging() {
        log.debug("Answering incoming call for softphone " + softphone.toDialString());
        // Go connected before lifting the handset so the media start that follows is handled in
        // the connected state.
        goConnected();
        softphone.setOffhook();
    }

    /**
     * Start the retain process on call media startup
     */
    public void onMediaStarted(MediaStartEvent evt) {
        // Let the parent class handle media start first; the retain request and beep follow it.
        super.onMediaStarted(evt);

        try {
            GetCallInformationResponse resp = softphone.getServices().getCallInformation(softphone.getDeviceID(), softphone.toDialString());
            // The recording extension is the station whose last call is to be retained.
            String stn  = resp.getRecordingExtension();

            DeleterThread.getInstance().retainLastCall(stn);
            // The beep is a confirmation tone; when it finishes, onPlayStopping hangs the call up.
            beep();
        } catch (DMCCException e) {
            log.error("exception getting call information: " + e.getMessage());
            // Without call information there is no station to retain, so the call is dropped.
            goIdle();
        }
    }

    private void beep() {
        File wavdir = new File(CSCMProperties.getWitnessHome(), "wav");
        // The beep file name includes the port codec, so one file must exist for each codec in
        // use.
        File beepfile = new File(wavdir, "beep" + getPortmode().getCodec() +".wav");

        softphone.playFile(beepfile);

    }

    /**
     * Hang up when the play has finished
     */
    public synchronized void onPlayStopping(String filename)  {
        super.onPlayStopping(filename);

        // Hang up after the parent has handled the play stop, so every retain call ends once its
        // beep has played.
        goIdle();

    }

    /**
     * Not reported to Unify.
     *
     * @return false, always
     */
    protected boolean isReportedToUnify() {
        return false;
    }

}
