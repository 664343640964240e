package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SoftPhoneStnRange;
import com.velvorix.cscm.admin.StnPool;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.Switch;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.rtp.RTPHandler;
import com.velvorix.dmcc.DMCCException;
import com.velvorix.dmcc.DMCCServices;
import com.velvorix.dmcc.DMCCSession;
import com.velvorix.dmcc.messages.ButtonTable;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;
import com.velvorix.dmcc.messages.RegisterTerminalResponse;
import com.velvorix.dmcc.messages.TerminalUnregisteredEvent;
import com.velvorix.threads.QueuedJobThreadPool;

import org.apache.log4j.Logger;

/**
 * Abstract base class for generic softphones.
 * 
 * 
 */
public abstract class BaseSoftPhone extends SoftPhoneAdapter {
	protected Logger log = Logger.getLogger(SoftPhone.class);

	/**
	 * Registration jobs go through one shared queue, kept apart from the action queue so slow
	 * registrations cannot hold up dialling or button presses.
	 */
	private static QueuedJobThreadPool queue = new QueuedJobThreadPool(
			"queue.name.register", 600000, 5, 4);
	private static QueuedJobThreadPool actionq = new QueuedJobThreadPool(
			"queue.name.action", 10000, 5, 5);

	public static final short RED = 1;
	public static final short GREEN = 3;
	
	/**
	 * Indexed by the colour codes above, so RED (1) and GREEN (3) map to their names and the gaps
	 * are blank.
	 */
	public static final String[] colors = {"", "RED", "", "GREEN"};
	
	public static final short LAMP_BROKEN_FLUTTER = 0;
	public static final short LAMP_FLUTTER = 1;
	public static final short LAMP_OFF = 2;
	public static final short LAMP_STEADY = 3;
	public static final short LAMP_WINK = 4;
	
	public static final short LAMP_FLASH = 7;
	

	/**
	 * Indexed by the LAMP_ codes; indices 5 and 6 have no constant, so they read as UNKNOWN and
	 * FLASH (7) stays at its own index.
	 */
	public static final String[] lampmodes = { "BROKEN FLUTTER", "FLUTTER",
			"OFF", "STEADY", "WINK", "UNKNOWN", "UNKNOWN", "FLASH" };

	private String deviceID;
	private String xref;
	protected boolean registered;
	protected DMCCSession session;
	protected RTPHandler handler;
	private StringBuffer digitsDetected = new StringBuffer();

	protected boolean onhook = true;

	private String codec;

	private CLANChooser chooser = new CLANChooser();

	/**
	 * constructor.
	 * 
	 * @param lineext
	 * @param stnrange
	 */
	public BaseSoftPhone(long lineext, StnRange stnrange) {
		super(lineext, stnrange);
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public boolean isRegistered() {
		return registered;
	}

	/**
	 * queue up an unregister request on the current session.
	 * 
	 *
	 */
	protected void unregister() {
		if (session == null)
			return;
		queue.spawn("Unregister", new RegisterJob(session, true));
	}

	/**
	 * ask the session to register a softphone for us.
	 * 
	 * @param session
	 */
	public void register(DMCCSession session) {
		if (session == null)
			return;

		// A new session makes the old device id and registration meaningless, so both are reset
		// before registering on it.
		if (session != this.session) {
			registered = false;
			deviceID = null;
			this.session = session;
		}

		register();
	}

	/**
	 * re-register, using the current session.
	 *
	 */
	private void register() {
		log.debug("trying to register " + this.toDialString());
		queue.spawn("Register", new RegisterJob(session, false));
	}

	protected abstract void onRegistered();
	
	protected abstract void setDead(int delay);
	
	/**
	 * go into a faulty state with the specified alarm and delay before retrying
	 * 
	 * @param alarm
	 * @param param 
	 * @param delay
	 */
	protected abstract void goFaulty(String alarm, String param, int delay);

	/**
	 * convenience for getServices().
	 * 
	 * @return the session's DMCCServices
	 */
	protected DMCCServices getServices() {
		return session.getServices();
	}

	/**
	 * called when we are unregistered. We try and clean up nicely.
	 * 
	 * @param event
	 */
	public void terminalUnregistered(TerminalUnregisteredEvent event) {
		log.debug("UnregisteredEvent for " + this.toDialString() + " "
				+ event.getCode() + ": " + event.getReason());
		registered = false;

		// Cleanup and the dead state run on a separate daemon thread so this event callback
		// returns without waiting on session calls.
		Thread t = new Thread(new Runnable() {
			public void run() {
				cleanup();
				setDead(5);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * we just pass this on to the rtp handler.
	 * 
	 * @param e
	 */
	public void mediaStarted(MediaStartEvent e) {
		handler.mediaStarted(e);
	}

	/**
	 * pass this on to the rtp handler.
	 * 
	 * @param e
	 */
	public void mediaStopped(MediaStopEvent e) {
		handler.mediaStopped(e);
	}

	/**
	 * register job - register this softphone.
	 */
	public class RegisterJob implements Runnable {
		private DMCCSession mysession;
		private boolean unregister;

		/**
		 * constructor.
		 * 
		 * @param mysession
		 * @param unregister
		 *            true: unregister, false: register.
		 */
		public RegisterJob(DMCCSession mysession, boolean unregister) {
			this.mysession = mysession;
			this.unregister = unregister;
		}

		/**
		 * spawned when it's our turn to do our work. Will exit immediately if
		 * the session has changed, or if the session is not connected.
		 */
		public void run() {
			// A job queued for an older session is dropped, so a stale register or unregister
			// never acts on the current one.
			if (mysession != session)
				return;

			if (!mysession.isConnected()) {
				return;
			}

			log.debug("processing " + (unregister ? "unregister" : "register")
					+ " for " + BaseSoftPhone.this.toDialString());

			if (unregister)
				doUnreg();
			else
				doReg();
		}

		/**
		 * register the softphone, refresh its device id, etc.
		 */
		private void doReg() {
			// Already registered: nothing to do, which makes repeated register requests harmless.
			if (registered)
				return;

			SystemBean sysbean = SystemBean.getInstance();
			Switch sysSwitch = sysbean.getSysSwitch();
			String clan = null;

			try {
				// A device id is obtained only once per session; a retry after a failure gets a
				// fresh one because cleanup clears it.
				if (deviceID == null) {
					clan = getCLAN();
					deviceID = mysession.getServices().getDeviceId(
							sysSwitch.getName(), BaseSoftPhone.this.toDialString(),
							clan);
					log.info("device id is " + deviceID);
					xref = mysession.addDeviceListener(deviceID, BaseSoftPhone.this);
				}

				String myAddress = SystemBean.getInstance().getSysSwitch()
						.getLocalIPAddress();

				if (myAddress == null)
					throw new DMCCException("Local IP not set");

				try {
					RegisterTerminalResponse rtr = mysession.getServices()
							.register(deviceID, sysSwitch.getIPStnCode(),
									myAddress, handler.getLocalPort(),
									handler.getLocalControlPort(), BaseSoftPhone.this.codec,
									sysSwitch.isEncrypted() ? "aes" : "none");

					// Any response code other than 1 counts as a failed registration and goes
					// through the failure handling below.
					if (rtr.getCode() != 1) {
						throw new DMCCException(rtr.getReason());
					}
				} catch (NullPointerException e) // the rtp handler's sockets
				// have been released
				{
					throw new DMCCException("RTP sockets released");
				}

				// Marked registered only after the server accepted the request, so onRegistered
				// never runs for a rejected attempt.
				registered = true;

				log.info(BaseSoftPhone.this.toDialString() + " registered");

				BaseSoftPhone.this.onRegistered();

				// we have one - tell it to the chooser
				if (clan != null)
					chooser.makeGood(clan);
			} catch (DMCCException e) {
				String message = e.getMessage();
				// Some exceptions carry no message, so the class name is used; the GRQ check below
				// relies on this being non-null.
				if (message == null) {
					message = e.getClass().getName();
				}

				log.debug(BaseSoftPhone.this.toDialString()
						+ " cleaning up after failed registration: " + message);

				// Failure releases the device id and retries after 60, so the next attempt asks
				// for a new id and may pick another CLAN.
				cleanup();
				setDead(60);

				// a GRQ failure means we have a bad clan. Tell the chooser
				// rather than alarming.
				if (message.toUpperCase().indexOf("GRQ") != -1 && clan != null)
					chooser.makeBad(clan);
				else
					Alarms.addFiltered(2,
							"alarms.softphone.outofservice" + BaseSoftPhone.this.toDialString(),
							"alarms.softphone.registrationfailed", BaseSoftPhone.this.toDialString(),
							message);
			}
		}

		/**
		 * unregister the softphone. Whatever the outcome, clean up the
		 * device id.
		 */
		private void doUnreg() {
			if (!registered)
				return;

			try {
				mysession.getServices().unregister(deviceID);
			} catch (DMCCException e) {
				log.warn("Exception unregistering: " + e.getMessage());
			}
			// The flag is cleared even if unregistering threw, so local state always ends
			// unregistered.
			registered = false;

			cleanup();
		}
	}

	/**
	 * choose a clan to use for this softphone, based on the overrides.
	 * @return a clan to use, or null if there is none.
	 */
	private String getCLAN() {
		StnPool softphonepool = SystemBean.getInstance()
				.getSysSwitch().getUseStns();

		// A one-number range for this softphone, used to find which pool range it falls into.
		StnRange tmp = new StnRange();
		tmp.init(null, getNumber(), 1L, null, getMyStnRange()
				.getNumdigits());

		for (StnRange rng : softphonepool.stnRanges) {
			if (rng.overlaps(tmp)) {
				// The first overlapping range decides the result, even when its chooser returns
				// null.
				String bestCLAN = chooser
						.chooseCLAN(((SoftPhoneStnRange) rng).getCLANOverride());
				if (bestCLAN != null)
					log.info("Chosen CLAN is " + bestCLAN);
				return bestCLAN;
			}
		}
		
		log.debug("No CLAN override");

		return null;
	}

	/**
	 * query the button id for the given feature.
	 * 
	 * @param feature
	 *            one of Button.CALLPARK etc.
	 * @return -1 on error
	 */
	public int retrieveButtonIDFromCMAPI(int feature) {
		if (deviceID == null)
			return -1;
		
		try {
			ButtonTable t = getServices().getButtonInformation(deviceID);
			int button = t.findButton(feature);
			// -1 from findButton means the feature is not on this softphone, which falls through
			// to the buttonmissing alarm.
			if (button != -1)
				return button;
		} catch (Exception e) {
			// 1 * 60 * 10 = 600, the retry delay passed to goFaulty.
			goFaulty("alarms.softphone.buttonlookup", e.getMessage(), 1 * 60 * 10);
			return -1;
		}

		goFaulty("alarms.softphone.buttonmissing", Integer.toString(feature), 1 * 60 * 10);
		return -1;
	}

	/**
	 * dial the given digits.
	 * 
	 * @param digits
	 *            a string of [0-9#*], all other chars ignored.
	 */
	public void dial(final String digits) {
		actionq.spawn("Dial", new Runnable() {
			public void run() {
				log.debug("Softphone " + toDialString() + " dialling " + digits);
				// Digits are pressed in order on the action queue, one press per character;
				// anything outside 0-9, * and # is logged and skipped.
				for (int i = 0; i < digits.length(); i++) {
					char digit = digits.substring(i, i + 1).charAt(0);

					int button = -1;
					switch (digit) {
					case '#':
						// # and * use button ids 11 and 10; the digits 0-9 map to their own value.
						button = 11;
						break;
					case '*':
						button = 10;
						break;
					case '0':
						button = 0;
						break;
					case '1':
						button = 1;
						break;
					case '2':
						button = 2;
						break;
					case '3':
						button = 3;
						break;
					case '4':
						button = 4;
						break;
					case '5':
						button = 5;
						break;
					case '6':
						button = 6;
						break;
					case '7':
						button = 7;
						break;
					case '8':
						button = 8;
						break;
					case '9':
						button = 9;
						break;
					}

					if (button == -1)
						log.error("unhandled digit - ignored [" + digit + "]");
					else
						pressButton(button);
				}
			}
		});
	}

	/**
	 * queue a button press on the action queue. Method returns immediately.
	 * 
	 * @param button
	 */
	public void pressButtonAsynch(final int button) {
		actionq.spawn("Press " + button, new Runnable() {
			public void run() {
				pressButton(button);
			}
		});
	}

	
	/**
	 * pass a button press to the dmcc server on the specified session.
	 * 
	 * @param button
	 */
	public void pressButton(int button) {
		try {
			session.getServices().pressButton(deviceID, button);
		} catch (DMCCException e) {
			log.error("exception in pressButton " + e.getMessage());
		}
	}

	/**
	 * set the softphone onhook. Wipes any digits that we detected have been
	 * dialled.
	 */
	public void setOnhook() {
		log.debug("Softphone " + this.toDialString() + " going onhook");
		setHookSwitch(true);

		wipeDigits();
	}

	/**
	 * set the softphone offhook.
	 */
	public void setOffhook() {
		log.debug("Softphone " + this.toDialString() + " going offhook");
		setHookSwitch(false);
	}

	/**
	 * set the hookswitch on or off the hook. Also set our onhook flag.
	 * 
	 * @param onhook
	 */
	protected void setHookSwitch(boolean onhook) {
		// The flag is set before the server call, so it reflects what was requested even if
		// setHook fails and the phone goes faulty.
		this.onhook = onhook;

		try {
			// setHook takes "off hook" as true, hence the negation.
			getServices().setHook(deviceID, !onhook);
		} catch (Exception e) {
			goFaulty("alarms.softphone.hookswitch", e.getMessage(), 60);
		}
	}

	/**
	 * allows anyone to check for softphone dtmf digits as they arrive.
	 * 
	 * @return a string representing the digits pressed on the softphone
	 */
	public String getDigitsDetected() {
		return digitsDetected.toString();
	}

	/**
	 * reset the digit detection history.
	 */
	public void wipeDigits() {
		digitsDetected.setLength(0);
	}

	/**
	 * append to the digits detected.
	 * 
	 * @param digit
	 */
	protected void appendDigits(String digit) {
		digitsDetected.append(digit);
	}

	/**
	 * @return Returns the deviceid.
	 */
	public String getDeviceID() {
		return deviceID;
	}

	/**
	 * clean up the device id etc once we are no longer needed or have
	 * unregistered as an unexpected result of something.
	 *
	 */
	private void cleanup() {
		// Without a device id there is nothing to release, which makes cleanup safe to call more
		// than once.
		if (deviceID == null)
			return;

		try {
			session.removeDeviceListener(xref, this);
		} catch (DMCCException e1) {
			log.warn("Exception removing device listener: " + e1.getMessage());
		}

		try {
			session.getServices().releaseDeviceId(deviceID);
		} catch (DMCCException e) {
			log.warn("Exception releasing device id: " + e.getMessage());
		}

		// Cleared last, after both releases have been attempted, whether or not they threw.
		deviceID = null;
	}

}
