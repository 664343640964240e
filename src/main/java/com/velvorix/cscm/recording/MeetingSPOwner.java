/*
 * Answers a meeting-recording softphone call, plays a welcome prompt once media starts, then runs
 * a keypad menu while the softphone is in SETUP: 1 starts recording, 2 collects owner numbers
 * ending in "##", and 4 plays help. The flags collectingOwners and startingtorecord and the owners
 * string carry the menu state between the digit, timeout and play-stopped callbacks, and onRinging
 * resets them for each new call. Recording begins only after the "recording" prompt finishes:
 * onPlayStopping sees that file name and goes active, and onRecordingStarted then adds each owner
 * typed on the keypad.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.MeetingRecStnRange;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.messages.MediaStartEvent;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MeetingSPOwner extends AutoAnswerRecSPOwner {

  private static Logger log = Logger.getLogger(MeetingSPOwner.class);

  private static final String PROMPT_WELCOME = "welcome";
  private static final String PROMPT_OWNERS = "owners";
  private static final String PROMPT_HELP = "help";
  private static final String PROMPT_RECORDING = "recording";

  /**
   * True after menu choice 2 while owner digits are being gathered; doCleanUp clears it.
   */
  private boolean collectingOwners = false;

  /**
   * Set by activateRecording and cleared on the next ring; a setup timeout while it is set is
   * treated as a fault, not as a menu timeout.
   */
  private boolean startingtorecord = false;

  private boolean playWelcome = false;
  /**
   * Raw digit string entered after choice 2, split on '#' when recording starts; null means no
   * owners were entered.
   */
  private String owners = null;

  public MeetingSPOwner() {
    super();
  }

  @Override
  public void onRinging() {
    startingtorecord = false;
    owners = null;
    doCleanUp();
    log.debug("Answering incoming call for softphone " + softphone.toDialString());
    // The welcome prompt is not played here but from onMediaStarted, once the answered call has
    // media.
    playWelcome = true;
    goSetup();
    softphone.setOffhook();
  }

  @Override
  protected boolean isFallbackOnByDefault() {
    return false;
  }

  @Override
  public void onMediaStarted(MediaStartEvent event) {
    if (playWelcome) {
      playAnnouncement("welcome");
      playWelcome = false;
    }
    setMediaStarted(true);
  }

  /**
   * Builds "<prompt>_<language>.wav" in the wav folder under CSCMProperties.getWitnessHome(), e.g.
   * "help" with a language of en gives wav/help_en.wav; if the station range is not a
   * MeetingRecStnRange it only logs an error and plays nothing.
   */
  public void playAnnouncement(String fn) {
    StnRange srng = softphone.getStnRange();
    if (srng instanceof MeetingRecStnRange) {
      File wavdir = new File(CSCMProperties.getWitnessHome(), "wav");
      MeetingRecStnRange mtgrng = (MeetingRecStnRange) softphone.getStnRange();
      String fname = fn + "_" + mtgrng.getLanguage() + ".wav";
      log.debug("playing announcement: " + fname);
      softphone.playFile(new File(wavdir, fname));
    } else {
      log.error("StnRange is not a MeetingRecStnRange!");
    }
  }

  @Override
  public void onTimeout(int state) {
    // state 3: softphone in setup
    if (state == 3) {
      if (startingtorecord) { // gone faulty
        softphone.goFaulty("alarms.softphone.recordtimeout", null);
      } else {
        // In setup with no recording requested, a timeout ends the menu: owner digits typed so far
        // are used, or null if choice 2 was never made, and recording starts anyway.
        log.info("Timed out waiting for input in meeting recording");
        String digits = null;
        if (collectingOwners) {
          digits = softphone.getDigitsDetected();
        }
        setOwnersAndStart(digits);

      }
    } else {
      // In any other state, playback is stopped and the recording flag and menu state are cleared
      // before the parent class handles the timeout.
      softphone.stop();
      softphone.setRecording(false);
      doCleanUp();
      super.onTimeout(state);
    }
  }

  /**
   * The switch to active recording happens later, in onPlayStopping, once the recording prompt has
   * finished playing.
   */
  public void activateRecording() {
    startingtorecord = true;
    playAnnouncement(PROMPT_RECORDING);
    goSetup();
  }

  @Override
  public Recording onRecordingStarted(UCID ucid) {
    Recording rec = super.onRecordingStarted(ucid);
    // An owners string such as "1234#5678##" yields tokens 1234 and 5678, because StringTokenizer
    // skips empty tokens between the trailing '#' signs; any token containing '*' is left out.
    if ((owners != null) && (!owners.equalsIgnoreCase(""))) {
      StringTokenizer st = new StringTokenizer(owners, "#");
      while (st.hasMoreTokens()) {
        String owner = st.nextToken();
        if (owner.indexOf("*") == -1) {
          rec.addOwner(owner);
        }
      }
    }
    return rec;
  }

  @Override
  public void onDigitsDetected(String collectedDigits) {
    log.debug("digits detected: " + collectedDigits);
    // While collecting, each digit event stops the owners prompt; the input is accepted only once
    // it ends in "##", otherwise setup is re-armed with goSetup(30) to wait for more digits.
    if (collectingOwners) {
      softphone.stop();
      if (collectedDigits.endsWith("##")) {
        setOwnersAndStart(collectedDigits);
      } else {
        goSetup(30);
      }
    } else {
      // Menu choices compare the whole collected string, so the buffer is wiped each time to keep
      // the next choice a single digit; digits other than 1, 2 and 4 are ignored.
      softphone.wipeDigits();
      if (softphone.getState() == SoftPhone.SETUP) {
        if (collectedDigits.equals("1")) {
          activateRecording();
        } else if (collectedDigits.equals("2")) {
          collectingOwners = true;
          playAnnouncement(PROMPT_OWNERS);
        } else if (collectedDigits.equals("4")) {
          playAnnouncement(PROMPT_HELP);
          goSetup(30);
        }
      }
    }
  }

  /**
   * Accepts null, which the timeout path passes when no owners were entered; menu state is cleared
   * before recording is requested.
   */
  public void setOwnersAndStart(String owners) {
    this.owners = owners;
    this.doCleanUp();
    this.activateRecording();
  }

  public void doCleanUp() {
    collectingOwners = false;
    softphone.wipeDigits();
  }

  /**
   * Acts only in SETUP: the end of the recording prompt (a file name containing "recording")
   * switches to recording and active, while the end of any other prompt re-arms setup with
   * goSetup(30) so the caller can still press a key.
   */
  @Override
  public synchronized void onPlayStopping(String filename) {
    if (softphone.getState() == SoftPhone.SETUP) {
      if (filename != null) {
        if (filename.indexOf(PROMPT_RECORDING) != -1) {
          this.setRecording(true);
          this.goActive();
        } else if (softphone.getState() == SoftPhone.SETUP) {
          goSetup(30);
        }
      } else {
        log.error("StopPlaying called with null filename");
      }
    }
  }

}
