package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;

import org.apache.log4j.Logger;

/**
 * This class is the SPOwner associated with the recording softphones
 * that record by service observing. It deals with all the special
 * service-observing recording stuff.
 */
public class ServObsRecSPOwner extends RecordingSPOwner {
    private static Logger log = Logger.getLogger(ServObsRecSPOwner.class);

    public static final String SO_DENIED = "alarms.softphone.sodenied";
    public static final String SO_ACHIEVED = "alarms.softphone.soachieved";
    public static final String SO_DROPPED = "alarms.softphone.sodropped";
    public static final String SO_TIMEOUT = "alarms.softphone.sotimeout";
    /**
     * Counts consecutive retries of the same target; reset on a fresh target or by cleanup(), and
     * the phone goes faulty once it passes 6.
     */
    private int soRetries = 0;
    private int sobuttonID;
    /**
     * Last mode seen on the SO button lamp; 2 is treated as the SO having dropped, and any other
     * value as held.
     */
    private int soLampMode = 2;
    private boolean pressedTalkListen = false;
    private boolean sodenied = false;
    /**
     * Softphone already recording the same target; while set, this phone takes its input from that
     * phone instead of observing itself.
     */
    private SoftPhone othersp = null;
    protected String lastSODisplay = null;

    /**
     * Receive feature buttons from CM.
     */
    public void onRegistered() {
        super.onRegistered();

        // 85 is the service observe button
        this.sobuttonID = super.softphone.retrieveButtonIDFromCMAPI(85);

        // -1 means no service observe button was found; lamp handling and button presses depend on
        // a valid ID.
        if (sobuttonID != -1) {

            log.debug(super.softphone + " serv-obsrv=" + sobuttonID);

            super.softphone.ownerWantsLamp(sobuttonID);
        }
    }

    /**
     * If our soft phone malfunctions, reset the service-observing state.
     * @param problem The problem description, as a string resource
     * @param problemDescr Additional information to add to the problem, if any.
     */
    public void onFaulty(String problem, String problemDescr) {
        // Reset the SO flags before the parent handles the fault, so a later restart does not
        // begin as denied or with old retry counts.
        cleanup();
        super.onFaulty(problem, problemDescr);
    }

    /**
     * If the call is released, (abandoned) go idle
     */
    public void onHangup() {
        cleanup();
        super.onHangup();
    }

    private void cleanup() {
        sodenied = false;
        pressedTalkListen = false;
        soRetries = 0;
    }

    /**
     * Go steady state, with no timeout
     */
    protected void goSteadyState() {
        goConnected(0L);
    }

    /**
     * To display the name against which we are recording.
     * @return The name, if known.
     */
    public String getOwnerForStatusDisplay() {
        String name = super.softphone.getDialTargetStation();
        return name == null ? "" : name;
    }

    /**
     * This timeout will be if we take too long to establish one of
     * the service observe calls.
     *
     * @param state the timed-out state
     **/
    public void onTimeout(int state) {
        // state 3 is setup
        if (super.softphone.getState() == SoftPhone.SETUP) {
            log.warn("failed to setup SO for " + super.softphone + " recorded=" + super.softphone.getDialTargetStation());
            // A denied attempt is retried without raising a timeout alarm or counting toward the
            // faulty limit here.
            if (sodenied) {
                retryServiceObserving();
            } else if (soRetries > 6) {
                log.error("No more tries: maximum number of tries reached for " + super.softphone);
                super.softphone.goFaulty("alarms.softphone.sofailed", null);
            } else {
                // The filter key joins this phone and its target, so each pair has its own timeout
                // alarm, which achievedSO() clears.
                Alarms.addFiltered(1, SO_TIMEOUT +
                        super.softphone.toDialString() + super.softphone.getDialTargetStation(),
                        SO_TIMEOUT, super.softphone.toDialString(),
                        super.softphone.getDialTargetStation());
                retryServiceObserving();
            }
        } else {
            super.onTimeout(state);
        }
    }


    /**
     * Remember the last display that is a service-observing display.
     * @param event the display update
     */
    public void onDisplayUpdated(DisplayUpdatedEvent event) {
        super.onDisplayUpdated(event);
        String display = event.getContentsOfDisplay();
        if (isSoDisplay(display)) {
            log.debug("detected so display: " + display);
            lastSODisplay = display;
        }

    }

    /**
     * Query if a display text is a service-observing display.
     * @param str
     * @return if it is a SO display
     */
    public boolean isSoDisplay(String str) {
        if (str == null) return false;

        str = str.trim();

        // Anything under 40 characters cannot hold the "so" tag at positions 38 to 39.
        if (str.length() < 40) return false;
        // An SO display starts with a lower-case letter followed by '=' and has "so" at characters
        // 38 to 39.
        if ((str.charAt(1) == '=') &&
                (str.charAt(0) >= 'a') &&
                (str.charAt(0) <= 'z') &&
                (str.substring(38, 40).equals("so"))) {
            return true;
        }
        return false;
    }

    /**
     * This method sets the target we want to record.
     *
     * @param target The extension we want to record.
     **/
    public void setTarget(String target) {
        startServiceObserving(false, target);
    }

    private void retryServiceObserving() {
        super.softphone.setOnhook();
        startServiceObserving(true, super.softphone.getDialTargetStation());
    }

    private void startServiceObserving(boolean thisIsARetry, String target) {
        log.debug("startServiceObserving " + target);
        // state 0 is faulty
        if (super.softphone.getState() == SoftPhone.ERROR) {
            log.debug("Cannot - phone is faulty");
            return;
        }

        if (target == null) {
            super.softphone.goFaulty("alarms.softphone.notarget", null);
            return;
        }

        // Drop any existing pipe before choosing again, since the other phone may no longer record
        // this target.
        if (othersp != null) {
            log.warn("Softphone " + super.softphone.toDialString() + " still has pipe from " + othersp.toDialString());
            super.softphone.cancelPipe();
            othersp = null;
        }

        SoftPhoneBank spb = SystemBean.getInstance().getRecorder().getSoftphones();

        // Check whether another softphone already records this target.
        synchronized (SoftPhoneBank.getGlobalLock()) {
            // Looked up under the global lock so the check is consistent with other softphones
            // claiming targets.
            othersp = spb.getByFixedTarget(target);
        }
        sodenied = false;

        // A phone that finds itself as the fixed recorder does the observing itself, not piping
        // from itself.
        if (othersp == null || othersp == super.softphone) {
            log.debug("Starting so process");
            othersp = null;

            // Only retries count toward the limit; a new target starts counting again from zero.
            if (!thisIsARetry) soRetries = 0;
            else soRetries++;
            pressedTalkListen = false;

            log.debug("goSetup()");

            // Start a monitor call, either by FAC or by pressing the ServiceObserve button.
            goSetup();
            log.debug("setOnhook");
            // Go on hook first so the FAC dial or button press starts a fresh call.
            super.softphone.setOnhook();
            String fac = SystemBean.getInstance().getSysSwitch().getSOFAC();
            // With a FAC, only go off hook here; the FAC and target are dialled once media starts.
            if (fac != null && fac.length() > 0) {
                log.debug("Going offhook ready for FAC");
                super.softphone.setOffhook();
            } else {
                log.debug("pressButton");
                super.softphone.pressButton(sobuttonID);
                log.debug("pressedSoButton");
            }
        } else {
            log.debug("Dual record - my softphone " + super.softphone.toDialString() + " piggy-backing " + othersp.toDialString());
            super.softphone.setOnhook();
            // The piggy-backing phone does not record; the other phone's recording covers the
            // target.
            super.softphone.setRecording(false);
            super.softphone.pipeInputFrom(othersp);
            goConnected();
        }
    }

    protected boolean mayNeedToBeep() {
        if (getPortmode().getBeepMode().equalsIgnoreCase("false")) return false;
        return true;
    }

    /**
     * Chain onto the super's method, and go idle if we no longer have any
     * target to record.
     * @param rec
     * @param rtppayloadtype
     */
    public void onRecordingEnded(Recording rec, byte rtppayloadtype) {
        super.onRecordingEnded(rec, rtppayloadtype);

        String target = super.softphone.getDialTargetStation();

        if (target == null || target.length() == 0) {
            goIdle();
        }
    }

    private void achievedSO() {
        Alarms.clearFiltered(SO_TIMEOUT +
                super.softphone.toDialString() + super.softphone.getDialTargetStation(), null, null, null);
        Alarms.clearFiltered(SO_DENIED +
                super.softphone.toDialString() + super.softphone.getDialTargetStation(), SO_ACHIEVED,
                super.softphone.toDialString(), super.softphone.getDialTargetStation());
    }

    /**
     * If we never want to record something ever again, then we
     * call this method on the softphone.
     */
    public void clearTarget() {
        // -1 and null mark no target, so later recording ends and drop checks see an empty target.
        super.softphone.setTargetStation(-1L, null);
        super.softphone.setRecording(false);
        if (othersp != null) {
            super.softphone.cancelPipe();
            othersp = null;
        }
        goIdle();
    }

    /**
     * We handle lamp events especially for the SO button. If it flutters
     * then we have been denied service observing.
     *
     * @param event containing the details of the updated lamp
     */
    public void onLampUpdated(LampModeEvent event) {
        super.onLampUpdated(event);

        if (sobuttonID != -1) {
            // lamp colour 3 on the SO button
            if (sobuttonID == event.getLamp() && event.getLampColor() == 3) {
                soLampMode = event.getLampMode();
                // lamp mode 0 is flutter
                if (event.getLampMode() == 0) {
                    // Unless connected or playing, we take the flutter as an indication
                    // that we were denied service observing, and go back to setup.

                    if (super.softphone.getState() != SoftPhone.CONNECTED && super.softphone.getState() != SoftPhone.ACTIVE) {
                        sodenied = true;
                        goSetup();
                        super.softphone.setOnhook();
                        Alarms.addFiltered(2, SO_DENIED +
                                super.softphone.toDialString() + super.softphone.getDialTargetStation(),
                                SO_DENIED, super.softphone.toDialString(), super.softphone.getDialTargetStation());
                    } else {
                        log.warn("Broken flutter during service observe");
                    }
                    return;
                }
            }

            // Drop checks are skipped during setup because the lamp is still settling there.
            if (super.softphone.getState() != SoftPhone.SETUP && super.softphone.isUsable()) checkForSODrop();
        }
    }

    /**
     * In setup, dial the target (with the SO FAC, if any). Once connected,
     * press the SO button again to get talk/listen if we may need to beep.
     *
     * @param evt the media start event
     */
    public void onMediaStarted(MediaStartEvent evt) {
        String sofac = SystemBean.getInstance().getSysSwitch().getSOFAC();
        if (super.softphone.getState() == SoftPhone.SETUP) {
            log.debug("Dialling for SO on " + super.softphone.toDialString());
            if (sofac != null && sofac.length() > 0) {
                // The FAC is followed directly by the target station in one dial string.
                super.softphone.dial(sofac + super.softphone.getDialTargetStation());
            } else {
                super.softphone.dial(super.softphone.getDialTargetStation());
            }
        } else if (super.softphone.getState() == SoftPhone.CONNECTED && mayNeedToBeep() && !pressedTalkListen) {
            log.debug("Need to get talk/listen on " + super.softphone.toDialString());
            pressedTalkListen = true;
            // Only the phone doing its own button-based observing presses again; a piped phone or
            // FAC setup never does, and the flag stops a second press.
            if (othersp == null && (sofac == null || sofac.length() == 0)) {
                log.debug("Pressing so button to get talk/listen on " + super.softphone.toDialString());
                super.softphone.pressButton(sobuttonID);
            }
        }
        log.debug("Passing up to super onMediaStarted on " + super.softphone.toDialString());
        super.onMediaStarted(evt);


    }

    /**
     * When media stops during setup and the SO lamp is lit, we are connected.
     */
    public void onMediaStopped(MediaStopEvent event) {
        log.debug("onMediaStopped");

        if (super.softphone.getState() == SoftPhone.SETUP) {
            // A lamp mode other than 2 during setup is taken as the observe call being held.
            if (soLampMode != 2) {
                // We could be connected - we assume we are
                if (!sodenied) {
                    // Zero means no timeout, so an established SO stays connected indefinitely.
                    goConnected(0L);
                    achievedSO();
                    checkForSODrop();
                }
            }
        }

        super.onMediaStopped(event);
    }

    private void checkForSODrop() {
        if (log.isDebugEnabled())
            log.debug("SO Softphone " + super.softphone.toDialString() + " checking recording state, " +
                    "solampmode= " + SoftPhone.lampmodes[soLampMode] + "lineActive= " + isLineActive() +
                    " when in state " + super.softphone.getStateToString());

        if (super.softphone.getState() == SoftPhone.ERROR) return;
        if (super.softphone.isClosing()) return;
        if (sodenied) return;
        // Drop detection only applies to the phone that observes the target itself.
        if (othersp != null) return;    // we need to be the one recording
        if (soLampMode != 2) return;

        if (super.softphone.getState() == SoftPhone.CONNECTED || super.softphone.getState() == SoftPhone.ACTIVE) {
            String target = super.softphone.getDialTargetStation();
            // A drop restarts observing as a retry, so repeated drops add to the retry count.
            if (target != null && target.length() > 0) soDropped();
        }
    }

    private void soDropped() {
        Alarms.generateAlarm(SO_DROPPED, 1, super.softphone.toDialString(), super.softphone.getStateToString());
        startServiceObserving(true, super.softphone.getDialTargetStation());
    }

}
