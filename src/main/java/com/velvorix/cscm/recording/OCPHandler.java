/*
 * Gathers the parties on the call of a recording softphone by repeatedly pressing the phone's
 * conference/display button and reading each display, and fills in call details from call
 * information fetched on a worker queue. Each press shows one party; a display seen twice ends the
 * cycle, and the collected parties are then added to the recording, target station first. A cycle
 * restarts after 3 seconds without progress (onTick), on a matching lamp event for the button, and
 * on certain display changes. DAPIHandler retries the call information request until it succeeds
 * or the recording changes, then sets direction, UCID, VDN, service name and owners. Once both the
 * VDN and this cycle's parties are known, testCallWanted asks the owner whether to keep the
 * recording and drops it if not.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SettingBoolean;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.DMCCException;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.GetCallInformationResponse;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.threads.QueuedJobThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class OCPHandler {

  private static Logger log = Logger.getLogger(OCPHandler.class);
  /**
   * Static, so call-information jobs from every handler share this one queue.
   */
  private static QueuedJobThreadPool calldetailsq = new QueuedJobThreadPool("queue.name.calldetails", 10 * 60000L);
  /**
   * Totals over all handlers of attempted and successful call-information requests; DAPIHandler
   * compares them to decide when to raise an alarm.
   */
  private static long totaltries = 0;
  private static long successes = 0;

  /**
   * True while a button-press cycle is collecting displays.
   */
  private boolean inProgress = false;
  private Set<String> seenDisplays;
  /**
   * Time of the last restart or accepted display, compared against the 3000 ms limit in onTick.
   */
  private long lastMillis;
  private RecordingSPOwner owner;
  private int confDispButton;
  private Recording recording;
  /**
   * Set by DAPIHandler; gotvdn and gotparties together gate testCallWanted.
   */
  private String vdnExtn;
  private boolean gotvdn = false;
  private boolean gotparties = false;
  /**
   * Party number to name for the current cycle; keyed by number, so a number shown twice keeps one
   * entry with the last name seen.
   */
  private HashMap<String, String> parties = new HashMap<String, String>();

  public OCPHandler(RecordingSPOwner owner, Recording recording) {
    this.owner = owner;
    this.recording = recording;
    // get the conf/display button ID.
    confDispButton = owner.getSoftPhone().retrieveButtonIDFromCMAPI(325);
    // The constructor queues a call-information job and starts the first cycle at once, so the
    // owner's softphone must already be in place.
    refreshInfo(recording);
    this.restart();
  }

  public void onTick() {
    synchronized (this) {
      // e.g. a restart at t=0 with no accepted display by t=3001 ms starts a new cycle.
      if ((inProgress) && (System.currentTimeMillis() - this.lastMillis > 3000L)) {
        restart();
        log.warn("OCP restarting on timeout");
      }
    }
  }

  public void restart() {
    inProgress = true;
    // gotparties goes back to false so testCallWanted waits for this cycle's parties.
    gotparties = false;
    // It is important to clear seenDisplays, because it is used to detect
    // the end of OCP.
    seenDisplays = new HashSet<String>();
    parties = new HashMap<String, String>();
    lastMillis = System.currentTimeMillis();
    pressConfDispButton();
  }

  private void pressConfDispButton() {
    owner.getSoftPhone().pressButtonAsynch(confDispButton);
  }

  public void displayUpdated(DisplayUpdatedEvent event) {
    synchronized (this) {
      String display = event.getContentsOfDisplay();

      boolean isntempty = (display != null) && (display.trim().length() > 0);

      // While idle, a non-empty display can start a new cycle plus a fresh call-information
      // request; the conditions include a display containing CONFERENCE, a port mode that checks
      // the initiator, and a new service-observe display.
      if ((inProgress == false) && isntempty
          && ((display.indexOf("CONFERENCE") != -1) || owner.getPortmode().isCheckingInitiator() ||
          (CSCMProperties.getBoolean("ocp.alwaysrefresh", false) && (owner instanceof ServObsRecSPOwner))
          && (((ServObsRecSPOwner) owner).isSoDisplay(display)) && (!display.equals(((ServObsRecSPOwner) owner).lastSODisplay)))) {

        restart();
        log.info("trigger OCP restart on display update: " + display);
        refreshInfo(recording);
        return;
      } else if (inProgress && isntempty && CSCMProperties.getBoolean("ocp.restartonnewso", true)
          && (owner instanceof ServObsRecSPOwner) && (((ServObsRecSPOwner) owner).isSoDisplay(display))
          && (!display.equals(((ServObsRecSPOwner) owner).lastSODisplay))) {

        // During a cycle, a service-observe display that differs from lastSODisplay starts the
        // cycle over unless ocp.restartonnewso is set to false.
        log.info("OCP restarting as new so display received during OCP");
        restart();
        refreshInfo(recording);
        return;
      }

      // Displays shorter than 35 characters, blank in their first 35, or showing a button label
      // are skipped without affecting the cycle.
      if (!isConferenceDisplay(display)) {
        return;
      }

      // Seeing the same display again means the button has cycled back to a party already read.
      if ((inProgress) && (seenDisplays.contains(display))) {
        // cancel the OCP
        log.debug("OCP complete");
        inProgress = false;
        gotparties = true;
        // now put the parties in the recording. Make sure we put the one for the
        // port being recorded in first so that it appears on the Sup client as party 1!
        String targetStation = Long.toString(owner.getSoftPhone().getTargetStation());
        log.debug("targetStation = " + targetStation);
        for (String partynum : parties.keySet()) {
          if (partynum.equals(targetStation)) {
            log.debug("Adding " + partynum);
            recording.addParty(partynum, parties.get(partynum));
            owner.onPartyAdded(recording);
          }
        }
        // now the other parties
        for (String partynum : parties.keySet()) {
          if (!partynum.equals(targetStation)) {
            log.debug("Adding " + partynum);
            recording.addParty(partynum, parties.get(partynum));
            owner.onPartyAdded(recording);
          }
        }
        testCallWanted();
        log.debug("seendisplays=" + seenDisplays.size()+ ", parties=" + recording.getParties().length);
      	// The recording's party count includes parties added by DAPIHandler and earlier cycles, so
      	// it can exceed the number of displays seen.
      	if ((seenDisplays.size() == 1) && (recording.getParties().length > 1))
      	{  
      		//call diverted to voiceprocessor?
      		owner.onDropToOneOtherParty();
      	}
        return;
      } else if (inProgress) {
        seenDisplays.add(display);
        lastMillis = System.currentTimeMillis();
        // Fixed columns: name in characters 0 to 18, number in 20 to 34; isConferenceDisplay has
        // already ensured at least 35 characters, so both substrings are in range.
        String displayName = display.substring(0, 19).trim();
        String displayNumber = display.substring(20, 35).trim();
        // Strict parsing, off by default, presses the button again without storing a number that
        // has a space or is not a whole number; the display is already in seenDisplays, so its
        // repeat still ends the cycle.
        if (CSCMProperties.getBoolean("ocp.strictparsing", false)) {
          if (displayNumber.indexOf(' ') != -1) {
            // could be a button label
            pressConfDispButton();
            return;
          }
          try {
            Long.parseLong(displayNumber);
          } catch (NumberFormatException e) {
            pressConfDispButton();
            return;
          }
        }
        // store the party unless it is one of our own ports
        log.debug("OCP data:" + displayName + ":" + displayNumber);
        if (!Recorder.isOurPort(displayNumber)) {
          parties.put(displayNumber, displayName);
        }
        // Each accepted display presses the button again to step to the next party.
        pressConfDispButton();
      }
    }
  }

  public void onLampUpdated(LampModeEvent event) {
    synchronized (this) {
      // A restart happens only when this button's lamp reports color 3 and mode 2 while a cycle is
      // running.
      if ((event.getLamp() == confDispButton) && (event.getLampColor() == 3) && (event.getLampMode() == 2)) {
        if (inProgress) {
          log.warn("restarting on OCP lamp out");
          restart(); // triggered.
          refreshInfo(recording);
        }
      }
    }
  }

  private void refreshInfo(Recording rec) {
    calldetailsq.spawn("dapi try", new DAPIHandler(rec));
  }

  /**
   * e.g. text beginning "a=" is rejected because a lowercase letter followed by '=' marks a button
   * label rather than a party name.
   */
  private boolean isConferenceDisplay(String displayContent) {
    if ((displayContent.length() < 35) || (displayContent.substring(0, 35).trim().length() == 0))
      return false;
    if ((displayContent.charAt(1) == '=') && (displayContent.charAt(0) >= 'a')
        && (displayContent.charAt(0) <= 'z')) {
      // lastSetButton text, rather than party name.
      return false;
    }
    return true;
  }
  
  //Every time another party is added, or the vdn is received, re-check the rules.
  private synchronized void testCallWanted()
	{	if(!gotvdn || !gotparties)
			return;

		RecordingParty[] parties = recording.getParties();

		// direction 1: incoming
		if (!owner.isCallWanted(recording.getCallDirectionEnum()
				== 1, vdnExtn, parties))
		{ 	//debug message
			StringBuffer pties = new StringBuffer();
			for(RecordingParty pty : parties)
				{ pties.append(pty.getNumber());
				  pties.append(" ");
				}
			UCID ucid = recording.getUniversalcallid();
			log.info("UCID: " + (ucid==null?"null":ucid.toFullString()) + " to be dropped due to VDN (" + vdnExtn + ")"
					+ " and/or parties: " + pties);
			// gotvdn stays true and every finished cycle sets gotparties, so this check runs again
			// after each cycle and can drop the recording at any of them.
			owner.dropRecording();
			//drop and exit
		}
	}

  /**
   * Each run makes one call-information request; on failure it re-queues itself after 100 ms,
   * keeping its own tries count, and stops once the owner holds a different Recording object.
   */
  private class DAPIHandler implements Runnable {

    private Recording rec;
    private int tries = 0;

    public DAPIHandler(Recording rec) {
      this.rec = rec;
    }

    public void run() {
      tries++;
      // Identity comparison: if the owner now holds another Recording, this job is stale and
      // stops.
      if (rec != owner.getRecording()) // it's over
      {
        log.warn("CallInformationServices queue too slow - recording ended");
        return;
      }
      GetCallInformationResponse resp = null;

      boolean failed = true;
      try {
        totaltries++;
        resp = owner.getSoftPhone().getServices().getCallInformation(
            owner.getSoftPhone().getDeviceID(),
            owner.getSoftPhone().toDialString());
        failed = false;
        successes++;
      }

      catch (DMCCException e) { // something went wrong
        // The alarm needs more than 100 tries of this job and fewer than one success in five
        // requests overall, e.g. 600 total tries with 100 successes exceeds 500.
        if ((totaltries > 5 * successes) && (tries > 100)) // we're way behind
        {
          Alarms.addFiltered(3, "alarms.dapi.aesvcsconfig", "alarms.dapi.aesvcsconfig", SystemBean
              .getInstance().getSysSwitch().getName(), null);
        }
        log.error("exception getting call information: " + e.getMessage());
      }
      if (failed) {
        log.warn("CallInformationServices retry # " + tries);
        try {
          // An interrupt is ignored and the job is re-queued regardless.
          Thread.currentThread().sleep(100);
        } catch (InterruptedException ie) {
        }
        calldetailsq.spawn("CallInformationServices retry", this);
        return;
      }

      // Checked again because the recording may have changed while the request was in progress.
      if (rec != owner.getRecording()) // it's over
      {
        log.warn("CallInformationServices too slow");
        return;
      }

      String extn = resp.getRecordingExtension();
      String agentID = resp.getAgentLoginID();
      if (extn != null) {
        log.debug("RecordingExtension = " + extn);
        if (Recorder.isOurPort(extn)) {
          // don't add our link. It already counted without.
        } else {
          RecordingParty party = new RecordingParty();
          party.setNumber(extn);
          if (agentID != null) {
            log.debug("AgentLoginID = " + agentID);
            party.setAgentId(agentID);
          }

          String agentName = resp.getAgentName();
          if (agentName != null) {
            log.debug("AgentName = " + agentName);
            party.setAgentName(agentName);
          }
          String extnName = resp.getRecordingExtensionName();
          if (extnName != null) {
            log.debug("RecordingExtensionName = " + extnName);
            party.setName(extnName);
          }
          rec.addParty(party);
        }

      }

      log.debug(resp.isIncoming() ? "Incoming" : "Outgoing");
      rec.setIncoming(resp.isIncoming());
      long newUcid = resp.getUniversalCallId();
      if (newUcid > 0) {
        UCID ucid = new UCID(newUcid);
        log.debug("UCID = " + newUcid);
        // The UCID is stored on the recording only when the owner accepts it through setUCID.
        if (owner.setUCID(newUcid)) {
          rec.setUniversalcallid(ucid);
        }
      }
      
      vdnExtn = resp.getVdnExtension();
      log.debug("VdnExtension = " + vdnExtn);
      // gotvdn is set even when the VDN is null, so the owner's rules can run with a null VDN.
      gotvdn=true;
      testCallWanted();
      if (vdnExtn != null) {
    	handleOCPBug(rec);
        rec.setServiceNumber(vdnExtn);
        SettingBoolean s1 = (SettingBoolean) SystemBean.getInstance().getSettings("calls")
            .get("calls.vdnasowner");
        if (s1.isSet()) {
          rec.addOwner(vdnExtn);
        }
      }

      String vdnName = resp.getVdnName();
      if (vdnName != null) {
        log.debug("VdnName = " + vdnName);
        rec.setServiceName(vdnName);
      }

      // add owner(s).
      String override = owner.getSoftPhone().getStnRange().getOwner();
      if ((override != null) && (override.length() > 0)) {
        rec.addOwner(override);
      } else if (agentID != null) {
        rec.addOwner(agentID);
      } else if (extn != null) {
        rec.addBackupOwner(extn);
      } else if (rec.numOwners() == 0) {
        log.error("No call RecordingOwner info for softphone " + owner.getSoftPhone().toDialString() +
            " ucid=" + rec.getUniversalcallid());
      }

      // The owner is told of the new details before the recording is written.
      owner.onInfoUpdated(rec);
      rec.write();
    }
    
    /**
     * With workaround.vdnocpbug on and a service-observe owner, adds the party number from
     * characters 2 to 18 of the last service-observe display unless it is one of our ports.
     */
    private void handleOCPBug(Recording rec)
	{	if ((CSCMProperties.getBoolean("workaround.vdnocpbug", false)) &&
				(owner instanceof ServObsRecSPOwner))
		{	String lastSODisplay = ((ServObsRecSPOwner)owner).lastSODisplay;
			if(lastSODisplay != null)
			{	// take the party number from the last SO display
				int partynumposn = 2;
				int partynamelen = 17;
				String partynumber = lastSODisplay.substring(partynumposn, partynumposn + partynamelen).trim();
				if (!Recorder.isOurPort(partynumber))
					rec.addParty(partynumber, null);
			}
		}
	}

  }


}
