package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.PooledStnRange;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.CMAPITicklerThread;
import com.velvorix.cscm.rtp.RTPAudioFile;
import com.velvorix.cscm.rtp.RTPHandler;
import com.velvorix.dmcc.DMCCSession;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.EsigEvent;
import com.velvorix.dmcc.messages.HookswitchEvent;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.RingerStatusEvent;
import com.velvorix.threads.QueuedJobThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import javax.servlet.ServletRequest;

public class SoftPhone extends BaseSoftPhone {
	public static final int BTN_LINE_LAMP = 263;
	
	public static final int ERROR = 0;
	public static final int REGISTERING = 1;
	public static final int IDLE = 2;
	public static final int SETUP = 3;
	public static final int CONNECTED = 4;
	public static final int ACTIVE = 5;

	/** Number of states */
	public static final int NUM_STATES = 6;

	/**
	 * Indexed by the state constants ERROR..ACTIVE, so the order must match them and the length
	 * must equal NUM_STATES.
	 */
	public static final String[] statenames = {
		"softphone.state.error",
		"softphone.state.registering",
		"softphone.state.idle",
		"softphone.state.setup",
		"softphone.state.connected",
		"softphone.state.active"
	};
		
    /**
     * One queue shared by every softphone; owner callbacks run here instead of on the DMCC event
     * thread that delivered them.
     */
    private static QueuedJobThreadPool eventq = new QueuedJobThreadPool("queue.name.callevents", 1000);
    
	private SoftPhoneOwner owner;
	private HashSet<Integer> ownerwantslamps = new HashSet<Integer>();
	private int state;
	private long timeoutat = 0;
	/**
	 * Retry delay in seconds after a failed registration; doubles on each REGISTERING timeout up
	 * to 240 and resets to 1 when the port becomes usable.
	 */
	private long backoff = 1;
	private SoftPhone soPhone;
	private String playingFileName = null;

	private final Object statelock = new Object();

	/*
	 * Constructor
	 */
	public SoftPhone(long lineext, StnRange stnrange, SoftPhoneOwner owner) {
		super(lineext, stnrange);
		log.debug("Constructing softphone "+toDialString());
		this.owner = owner;
		this.handler = new RTPHandler(this);
		setCodec(owner.getPortmode().getCodec());
		owner.setSoftPhone(this);

		// If CMAPI is already active start the devices connecting.
		// if not set timeout to ten minutes.
		CMAPIServer active = CMAPITicklerThread.getInstance().getActivecmapi();
		// Without a connected session the port starts in ERROR with a ten minute timeout, and
		// onTick retries registration when it expires.
		if(active != null && active.isConnected()) {
			log.debug("session is active");
			setState(REGISTERING);
			register(active.getSession());
		} else {
			setTimeoutIn(600);
			log.debug("no active session");
			setState(ERROR);
		}
	}

	/*
	 * Return the owner object
	 */
	public SoftPhoneOwner getOwner() {
		return owner;
	}

	/*
	 * Overridden callback when we've connected/registered in CSTA
	 */
	protected void onRegistered() {
		setState(IDLE);
		owner.onRegistered();
	}

	/*
	 * Overridden register only to set state to REGISTERING
	 */
	public void register(DMCCSession session) {
		if(session == null) return;
		// State is set before the asynchronous register so that, if no reply arrives, the ten
		// minute timeout moves the port to ERROR.
		setState(REGISTERING);  // the CSTA call is async, appy patch in case it fails
		setTimeoutIn(600);		// in ten minutes
		super.register(session);
	}

	/*
	 * Check whether a port that is ready for service.
	 */
	public boolean isUsable() {
		return state != ERROR && state != REGISTERING;
	}

	/*
	 * Set the time at which this port must be serviced in the next onTick()
	 */
	private void setTimeoutIn(long secs) {
		// Zero disables the timer; any other value is an absolute deadline, so 30 seconds gives
		// now plus 30000 ms.
		if(secs != 0) {
			timeoutat = (1000*secs) + System.currentTimeMillis();
		}
		else {
			timeoutat = 0;
		}
    }

	/*
	 * Periodic callback
	 */
	public void onTick(long tms) {
		// Let the owner do its periodic work
		if(owner != null) owner.onTick();

		// The deadline is cleared before dispatch so each expiry is handled once; a handler that
		// wants another tick must set a new timeout.
		if(timeoutat != 0 && tms >= timeoutat) {
			timeoutat = 0;
			switch(state) {

			// Retry registration if in error state
			case ERROR:
				CMAPIServer active = CMAPITicklerThread.getInstance().getActivecmapi();
				if(active != null && active.isConnected()) {
					log.debug("session is active");
					setState(SoftPhone.REGISTERING);
					register(active.getSession());
				}
				break;

			// Took too long to get registered again
			case REGISTERING:
				log.error("never got registered");
				// Successive failures retry after 2, 4, 8 ... seconds, capped at 240.
				backoff *= 2;
				if(backoff > 240)
					backoff = 240;
				setTimeoutIn(backoff);
				setState(ERROR);
				break;

			// Anything else, notify owner that we've timed out
			default:
				if(owner != null) {
					log.debug("Timeout on "+this.toDialString()+" in state "+getStateToString());
					owner.onTimeout(state);
				}
				break;
			}
		}
	}

	/*
	 * Set or clear states, if setting or changing state, a timeout must be set
	 * If relinquishing ownership of this port, clear the timeout by setting it to zero.
	 */
	public void goIdle() {
		// Playback stops before the state lock is taken; going on hook happens outside the lock,
		// and only when the port was usable.
		stop();				/* ensure any replaying stopped */
		boolean hookneeded = false;
		synchronized(statelock) {
			if(isUsable()) {
				hookneeded = true;
				setTimeoutIn(0);
				setState(IDLE);
			}
		}
		if(hookneeded)
			setOnhook();
	}

	public void goSetup(long timeout) {
		synchronized(statelock) {
			if(isUsable()) {
				setTimeoutIn(timeout);
				setState(SETUP);
			}
		}
	}

	public void goConnected(long timeout) {
		synchronized(statelock) {
			if(isUsable()) {
				setTimeoutIn(timeout);
				setState(CONNECTED);
			}
		}
	}

    /*
     * If the port is ACTIVE, leaves it in CONNECTED mode for end of call.
     * Returns true for success and false for fail.
     */
    public boolean goConnectedIfActive(long timeout) {
    	synchronized(statelock) {
    		// Only an ACTIVE port moves; from any other state nothing changes and false is
    		// returned.
    		if(state == ACTIVE) {
    			goConnected(timeout);
    			setState(CONNECTED);
    			return true;
    		}
    	}
		return false;
    }

	public void goActive(long timeout) {
		synchronized(statelock) {
			if(isUsable()) {
				// Busy counters are raised only on entering ACTIVE, never on a repeat call, so
				// they pair with the single oneFree in setState.
				if(getState() != ACTIVE) {
					if(getStnRange() instanceof PooledStnRange)
						((PooledStnRange)getStnRange()).oneBusy();
					owner.getPortmode().getUsage().oneBusy();
				}
				setTimeoutIn(timeout);
				setState(ACTIVE);
			}
		}
	}

	/*
	 * Default faulty process, goes to ERROR state for one minute.
	 * If port already faulty signal that there's still a problem.
	 */
	public void goFaulty(String alarmcode, String detail) {
		goFaulty(alarmcode, detail, 60);
	}

	/**
	 * Clears digits and any pipe first, raises a filtered alarm, then unregisters and parks the
	 * port in ERROR until the timeout, when onTick tries to register again.
	 */
	protected void goFaulty(String alarmcode, String detail, int timeout) {
		wipeDigits();
		cancelPipe();
		Alarms.addFiltered(2, "alarms.softphone.outofservice"+toDialString(), alarmcode, toDialString(), detail);
		// Resetting backoff lets the first retry after the fault wait only 1 second.
		backoff = 1;
		unregister();
		setDead(timeout);
	}

	/*
	 * Reset the port to ERROR state for ten seconds and attempt to re-register it
	 * If no session the register call has no effect so the TickThread will reset it
	 */
	public void reset(String userId) {
		synchronized(statelock) {
			/*
			 * Don't log resets logged from within system.
			 */
			if(userId != null) {
				Alarms.generateAlarm("alarms.softphone.userreset", 1, toDialString(), userId);
				Audit.logPortReset(userId, toDialString());
			}
			backoff = 1;
			unregister();
			setDead(10);
		}
	}

	/*
	 * Mark a port as dead causing its owner to stop Usage and relinquish it.
	 * The port is retried once the timeout expires.
	 */
	protected void setDead(int timeout) {
		// The RTP handler is reset before the state lock is taken, then the owner is told it is
		// faulty while the lock is held.
		handler.reset();
		synchronized(statelock) {
			setState(ERROR);
			setTimeoutIn(timeout);
			if(owner != null)
				owner.onFaulty("alarms.softphone.userreset", null);
		}
	}

    /*
     * Close down a port after the TickThread has been stopped
     * (called explicitly so no states to manage).
     */
    public void shutdown() {
    	log.debug("Shutting down "+this.toDialString()+" in state "+getLocalizedState(null));
    	setRecording(false);
    	stop();
    	if(owner != null)
    		owner.onShutdown();
    	synchronized(statelock) {
    		setState(ERROR);
    		// Sets a ten second timeout, so the tick thread would try to register the port again
    		// if it were still running.
    		setTimeoutIn(10);			/* kill it in ten seconds */
    	}
		unregister();
		handler.reset();
		handler.destroy();
	}

    /*
     * Set new state and report changes in usage figures
     */
	private void setState(int newstate) {
		synchronized(statelock) {
			if(newstate != state) {
				log.debug("Change softphone "+toDialString()+" from "+statenames[state]+" to "+statenames[newstate]);
				
				/* if currently doing ACTIVE update maxbusy */
				if(state == ACTIVE) {
					if(getStnRange() instanceof PooledStnRange)
						((PooledStnRange)getStnRange()).oneFree();
					owner.getPortmode().getUsage().oneFree();
				}
			
				state=newstate;
			
				/* If port back in service then clear down faulty */
				if(this.isUsable()) {
					Alarms.clearFiltered("alarms.softphone.outofservice"+toDialString(), "alarms.softphone.inservice", toDialString(), null);
					backoff = 1;
				}
			}
		}
	}

    /*
     * Return the state as a number
     */
	public int getState() {
		return state;
	}

    /*
     * Return the state as a localized string
     */
	public String getLocalizedState(ServletRequest req) {
		// The raw key is lower-cased before lookup; a null request is passed through to
		// SystemBean.getLocalized.
		return SystemBean.getLocalized(req, statenames[state].toLowerCase());
	}

    /*
     * Return the state raw
     */
	public String getStateToString() {
		return statenames[state];
	}

	/*
	 * Add this requested lamp to the hash-set of lamp numbers.
	 */
	public void ownerWantsLamp(int lampwanted) {
		log.debug("Owner of "+toDialString()+" wants lamp "+lampwanted);
		ownerwantslamps.add(lampwanted);
	}
	
	/*
	 * Simply load a file, these are all delegated to the handler.
	 */
	public void loadFile(InputStream stream) throws IOException {
		handler.loadFile(stream);
	}

	public void loadFile(File file) throws IOException {
		handler.loadFile(file);
	}

	public void loadFile(RTPAudioFile af) throws IOException {
		handler.loadFile(af);
	}

	/*
	 * Load a file and play it to offset 0 from now.
	 * Store the fact that this is a playfile so the callback contains the file name.
	 */
	public void playFile(File file) {
		playFile(file, -1);
	}

	public void playFile(File file, int repeatms) {
		try {
			stop();
			loadFile(file);
			// The name is kept so onPlayEnded can pass it to the owner; if loading fails it keeps
			// the previous name.
			playingFileName = file.getName();
			play(0, repeatms);
		} catch (IOException e) {
			log.error("Cannot load file "+file.getName()+" error:"+e.getMessage());
		}
	}

	/*
	 * Simply play from a current seek offset using the current play mode.
	 */
	public void play (int offset) {
		play(offset, -1);
	}

	public void play (int offset, int repeatms) {
		handler.play(offset, repeatms);
	}

	/*
	 * Stop processing.
	 */
	public void stop() {
		handler.stop();
	}

	/*
	 * With a synchronized call, this is invoked after the process to cleanup the
	 * play file completes.
	 */
	public void onPlayEnded() {
		if(owner != null)
			owner.onPlayStopping(playingFileName);
	}

	/*
	 * Enable or disable the recording from soft phone
	 */
	public void setRecording(boolean state) {
		handler.setRecordEnabled(state);
	}

	/*
	 * Break if recording and start a new file.
	 */
	public void breakRecording() {
		handler.breakRecording();
	}

	/*
	 * Called by a ServiceObserver object, set this SoftPhone to copy its received
	 * RTP packets into the SoftPhone who observers.
	 */
	public void pipeInputFrom(SoftPhone serviceObserver) {
		if(soPhone != null) {
			log.error("creating new pipe when already piping");
			return;
		}
		log.debug("pipeInputFrom this="+this.toDialString()+" serviceObserver="+serviceObserver.toDialString());
		
		// Pipe this port to who it in turn is piping to
		if(serviceObserver.getSoPhone() != null)
			serviceObserver = serviceObserver.getSoPhone();
		soPhone = serviceObserver;
		// The source handler copies its packets into this phone's handler until cancelPipe ends
		// the copy.
		soPhone.handler.startCopyTo(handler);
	}

	/*
	 * Called by a ServiceObserver object, cancel the RTP packet copying.
	 */
	public void cancelPipe() {
		if(soPhone == null) {
			log.debug("cancelling pipe when not piping");
			return;
		}
		log.debug("cancelPipe when soPhone="+soPhone.toDialString());
		soPhone.handler.endCopyTo(handler);
		soPhone = null;
	}

	/*
	 * Used by ServiceObserver logic.
	 */
	public SoftPhone getSoPhone() {
		return soPhone;
	}

	/*
	 * Mute or unmute this recorder
	 */
	public void setMute(boolean mute) {
		
		/* Insist that, if piping, this call goes to the supervisor being listened to */
		if(soPhone != null)
			soPhone.setMute(mute);
		else
			handler.setMute(mute);
	}

	public boolean isMuted() {
		if(soPhone != null)
			return soPhone.isMuted();
		else
			return handler.isMuted();
	}

	/*
	 * Enable or disable the copying of RTP packets to receivers
	 */
	public void setSendCopies(boolean send) {
		handler.setSendCopies(send);
	}


	/************************ DMCCCallback interfaces ***********************/

	/**
	 * Hook switch change reported by the device
	 */
	public synchronized void hookswitchChanged(HookswitchEvent event) {

		if(log.isDebugEnabled()) {
			if(event != null) {
				log.debug("HookswitchEvent for "+this.toDialString()+" "+((!event.isOffhook()) ? "ON" : "OFF"));
			}
		}

		if(event != null) {
			
			// Only the change from off hook to on hook counts; repeated on hook events do nothing.
			boolean wasonhook = onhook;
			onhook = !event.isOffhook();
			log.debug("hookswitchChanged oldstate="+wasonhook+" now "+onhook);
	
			/* Only trigger task if new state is onhook and old state was offhook */
			if(onhook && !wasonhook) {
				setTimeoutIn(0);					/* cancel any guard timer */
				// Moving to IDLE before the owner callback means the usable checks in later queued
				// jobs still pass.
				setState(SoftPhone.IDLE);			/* default state is no timeout */
				wipeDigits();
				cancelPipe();
	
				/* Issue the hangup callback to an Owner object */
				eventq.spawn("hookswitchChanged", new Runnable() {
					public void run() {
						owner.onHangup();
					}
				});
			}
		} else {
			this.goFaulty("alarms.softphone.nullpointer", "hookswitchChanged");
		}
	}

	/*
	 * Incoming digits
	 */
	public void esigReceived(EsigEvent event) {
		final String digit = event.getDigitsDetected();
		if(digit != null) {
			appendDigits(digit);
			log.debug(this+" new digits="+digit+" total string= "+getDigitsDetected());
			eventq.spawn("onDigitsDetected", new Runnable() {
				public void run() {
					/* User might have dumped the call re-using the port already */
					if(owner != null && isUsable())
						owner.onDigitsDetected(getDigitsDetected());
				}
			});
		}
	}

	public void displayUpdated(final DisplayUpdatedEvent event) {
		
		if(log.isDebugEnabled()) {
			log.debug("DisplayUpdatedEvent for "+this.toDialString()+"=["+event.getContentsOfDisplay()+"]");
		}

		eventq.spawn("onDisplayUpdated", new Runnable() {
			public void run() {
				if(isUsable() && owner != null)
					owner.onDisplayUpdated(event);
			}
		});
	}
	
	public void lampUpdated(final LampModeEvent event) {
		// Lamp events reach the owner only for lamps it asked for with ownerWantsLamp.
		if(ownerwantslamps.contains(event.getLamp())) {
			
			if(log.isDebugEnabled()) {
				log.debug("LampModeEvent for "+this.toDialString()+" state="+getLocalizedState(null)+
					"Lamp="+event.getLamp()+" colour="+colors[event.getLampColor()]+" mode="+lampmodes[event.getLampMode()]);
			}
			
			eventq.spawn("onLampUpdated", new Runnable() {
				public void run() {
					if(isUsable() && owner != null)
						owner.onLampUpdated(event);
				}
			});
		}
	}

	public void ringerStatusUpdated(RingerStatusEvent event) {
		int pattern = event.getRingPattern();
		
		log.debug("RingerStatusEvent for "+this.toDialString()+" pattern "+pattern);
		
		// Only ring patterns 11, 12 and 13 are passed to the owner as ringing.
		if(pattern == 11 || pattern == 12 || pattern == 13) {
			eventq.spawn("onRinging", new Runnable() {
				public void run() {
					if(isUsable() && owner != null)
						owner.onRinging();
				}
			});
		}
	}

	/**
	 * Always false here, so getByFixedTarget never skips a SoftPhone for closing.
	 */
	public boolean isClosing() {
		return false;
	}
}
