/*
 * Lets a caller who dials into this softphone listen to another softphone: the dialed digits
 * select the target by its fixed target, the caller is identified and checked for permission, a
 * beep plays, and when playback stops this softphone's input is piped from the target. The caller
 * is identified from the agent login in the call information, falling back to the first party
 * found by the OCP handler and then to the recording extension. The pipe and the othersp reference
 * are dropped on hangup or fault. Monitoring calls use a temporary recording, and fallback and OCP
 * are all off by default.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.UserRec;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.DMCCException;
import com.velvorix.dmcc.messages.GetCallInformationResponse;

import java.io.File;

import org.apache.log4j.Logger;

public class MonitorSPOwner extends AutoAnswerRecSPOwner {

	private static Logger log = Logger.getLogger(MonitorSPOwner.class);

	/**
	 * Softphone being listened to; set by a successful digit lookup and cleared on hangup or
	 * fault, and its presence is what onPlayStopping checks before piping audio.
	 */
	private SoftPhone othersp = null;
	/**
	 * Identified caller, also returned as the owner for the status display; reset to empty on
	 * hangup.
	 */
	private String caller = "";

	public MonitorSPOwner() {
		super();
	}

	@Override
	protected boolean isFallbackOnByDefault() {
		return false;
	}

	@Override
	public boolean isOCPOnByDefault() {
		return false;
	}

	@Override
	public boolean isOCPRequired() {
		return false;
	}

	@Override
	public void onRinging() {
		log.debug("Answering incoming call for softphone "
				+ softphone.toDialString());
		goConnected();
		softphone.setOffhook();
		// A temporary recording with its own OCPHandler gathers the parties of this call, which
		// onDigitsDetected may use to identify the caller.
		currentRecording = Recording.getTemporaryRec();
		ocpHandler = new OCPHandler(this, currentRecording);
	}

	@Override
	public void onFaulty(String reasonCode, String alarmtxt) {
		if (othersp != null) {
			softphone.cancelPipe();
			othersp = null;
		}
		super.onFaulty(reasonCode, alarmtxt);
	}

	@Override
	public void onHangup() {
		caller = "";
		if (othersp != null) {
			softphone.cancelPipe();
			othersp = null;
		}
		super.onHangup();
	}

	@Override
	public void onDigitsDetected(String digits) {
		SoftPhoneBank spb = SystemBean.getInstance().getRecorder()
				.getSoftphones();
		synchronized (SoftPhoneBank.getGlobalLock()) {
			othersp = spb.getByFixedTarget(digits);
		}

		// If no softphone has these digits as its fixed target, othersp stays null and nothing
		// else happens.
		if (othersp != null) {
			// Get the extension.
			GetCallInformationResponse resp = null;
			try {
				// On DMCCException resp stays null, so after goIdle the method returns at the null
				// check below.
				resp = softphone.getServices().getCallInformation(
						softphone.getDeviceID(), softphone.toDialString());
			} catch (DMCCException e) {
				log.error("exception getting call information: "
						+ e.getMessage());
				this.goIdle();
			}
			if (resp == null) {// no response so wait until softphone goes
				// faulty
				return;
			}
			// Get caller.
			caller = resp.getAgentLoginID();

			String callername = "";
			// Assess the user.
			if ((caller == null) || (caller.trim().length() == 0)) {
				if ((this.currentRecording != null) && (this.ocpHandler != null)) {
					if (this.currentRecording.getParties().length > 0) {
						caller = this.currentRecording.getParties()[0].getNumber();
						callername = this.currentRecording.getParties()[0]
								.getName();
						log.debug("Caller identified from party 0 number= "
								+ caller + " and name=" + callername);
					} else {
						log.debug("No parties identified");
					}
				} else {
					log.debug("No ocpHandler or rec!");
				}
				if ((caller == null) || (caller.trim().length() == 0)) {
					caller = resp.getRecordingExtension();
					log.debug("Caller id from extension = " + caller);
				}
			} else {
				log.debug("Caller identified as Agent " + caller);
			}
			log.debug("Looking for user account with name=" + caller);
			// Users are looked up by the trimmed caller first, then by the party name, which stays
			// empty unless party 0 supplied one.
			UserRec user = SystemBean.getInstance().getUsers()
					.get(caller.trim());
			if (user == null) {
				log.debug("Looking for user account with name=" + callername);
				user = SystemBean.getInstance().getUsers()
						.get(callername.trim());
			}
			if (user != null) {
				log.debug("User identified. Checking permissions");
				// The beep and audit entry follow only when the user may monitor these digits and
				// both ports use the same codec; a codec mismatch raises a level 2 alarm instead.
				if (user.isAllowed(digits)) {
					if (othersp
							.getOwner()
							.getPortmode()
							.getCodec()
							.equals(this.getPortmode().getCodec())) {
						beep();
						Audit.logMonitor(user.getName(), digits);
					}
					else
					{	Alarms.generateAlarm("alarms.monitor.codecwrong", 2,
						null, null);
					}
				} else {
					log.debug("User account not permitted to monitor " + digits);
				}
			} else {
				log.debug("User account not recognised");
				this.goIdle();
			}

		}
	}

	@Override
	public String getOwnerForStatusDisplay() {
		return caller;
	}

	/**
	 * The file name is "beep" followed by this port's codec, so each codec needs its own wav file.
	 */
	private void beep() {
		File wavdir = new File(CSCMProperties.getWitnessHome(), "wav");
		softphone.playFile(new File(wavdir, "beep"
				+ this.getPortmode().getCodec() + ".wav"));
	}

	@Override
	public synchronized void onPlayStopping(String filename) {
		// After the parent handles the stop, a non-null othersp makes this softphone active, takes
		// its input from the monitored softphone and turns on sending copies.
		super.onPlayStopping(filename);
		if (othersp != null) {
			goActive();
			softphone.pipeInputFrom(othersp);
			softphone.setSendCopies(true);
		}
	}

	@Override
	protected boolean isReportedToUnify() {
		return false;
	}

}
