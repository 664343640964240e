package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dmcc.DMCCSession;
import com.velvorix.dmcc.DMCCSessionListener;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * worker object which manages a single cm api server connection.
 * 
 *
 */
public class CMAPIServer implements DMCCSessionListener {
	private static Logger log = Logger.getLogger(CMAPIServer.class);
	
	private String aes;
	private String user;
	private String pass;
	private DMCCSession session;
	private volatile boolean closing;
	/**
	 * Volatile, because onSessionDown runs on another thread and zeroes it to end the wait in
	 * bounceSession early.
	 */
	private volatile int countdown = 0;
	/**
	 * Reconnect delay in seconds: it doubles on each failure up to 60 and goes back to 4 once a
	 * session comes up.
	 */
	private int backoff = 4;
	
	/** whether the softphones are currently ours to take down */
	private boolean active = false;
	
	public CMAPIServer(String aes, String user, String pass) {
		log.info("Creating CMAPI server at " + aes);
		
		this.aes = aes;
		this.user = user;
		this.pass = pass;
		
		session = new DMCCSession();
		session.connect(aes, user, pass, CSCMProperties.getBoolean("dmcc.secure",true), CSCMProperties.getInt("dmcc.port",4722),
	    		new File(new File(CSCMProperties.getWitnessHome(), "keystore"), "dmccssl.jks"), this, CSCMProperties.getBoolean("dmcc.tracing",false),
	    		CSCMProperties.getBoolean("dmcc.trustall",false));
	}
	
	public boolean isConnected() {
		return session.isConnected();
	}
	
	public DMCCSession getSession() {
		return session;
	}
	
	public void shutdown() {
		// Set first so the onSessionDown raised by the shutdown does not start a reconnect.
		closing = true;
		
		if (isConnected()) {	
			killSoftphones();
			session.shutdown();
		}
	}
	
	public void onSessionDown(String reason) {
		countdown = 0;
		
		log.info("session failed with " + aes + ": " + reason);
		
		killSoftphones();
		
		// The first failure waits 8 seconds, because 4 is doubled before it is used; later waits
		// are 16, 32, then 60.
		backoff *= 2;
		if (backoff > 60)
			backoff = 60;	
		
		if (!closing) {
			Alarms.addFiltered(3, 
					"cmapisession." + aes, "alarms.cmapi.down", reason, aes );
			
			// A new session object is used for each reconnect, which the background thread
			// connects after the back-off delay.
			session = new DMCCSession();
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(backoff * 1000);
					} catch (InterruptedException e) {}
					
					if (closing)
						return;
					
					session.connect(aes, user, pass, CSCMProperties.getBoolean("dmcc.secure",true), CSCMProperties.getInt("dmcc.port",4722),
				    		new File(new File(CSCMProperties.getWitnessHome(), "keystore"), "dmccssl.jks"), CMAPIServer.this, 
							CSCMProperties.getBoolean("dmcc.tracing",false), CSCMProperties.getBoolean("dmcc.trustall",false));
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}
	
	public void onSessionUp() {
		backoff = 4;
		Alarms.clearFiltered("cmapisession." + aes, "alarms.cmapi.up", aes, "");
	}
	
	/**
	 * @return Returns the aes.
	 */
	public String getAES() {
		return aes;
	}
	
	/**
	 * set the credentials used to connect.
	 * @param user
	 * @param pass
	 */
	public void setCredentials(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}
	
	/**
	 * this means that we can do stuff with the softphones for our aes.
	 * Try and register all the softphone objects.
	 *
	 */
	public void goActive() {
		log.info("Going active on session with " + aes);
		// The global lock keeps the bank from changing while every softphone is pointed at this
		// session.
		synchronized (SoftPhoneBank.getGlobalLock()) {
			active = true;
			SoftPhoneBank spb = SystemBean.getInstance().getRecorder().getSoftphones();
			for (SoftPhone softphone : spb.toArray()) {
				if (softphone != null)
					softphone.register(session);
			}
		}
	}
	
	/**
	 * take the softphones down, shut the session and wait a while for it
	 * to close.
	 *
	 */
	public void bounceSession() {
		if (isConnected()) {
			killSoftphones();
			session.shutdown();
			
			log.info("waiting for session to close");
			// Waits up to 10 × 500 ms = 5 s, ending early if onSessionDown sets countdown to 0.
			countdown = 10;
			while ((countdown--) > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
			}
			log.info("bounce wait complete");
		}
		
	}
	
	/**
	 * go into a faulty mode on all softphones on this CMAPI.
	 *
	 */
	private void killSoftphones() {
		// Only the server that went active takes the softphones down, and only once, until
		// goActive runs again.
		if (!active)
			return;
		
		active = false;
		
		SoftPhone[] sps;
		synchronized (SoftPhoneBank.getGlobalLock()) {
			SoftPhoneBank spb = SystemBean.getInstance().getRecorder().getSoftphones();
			// The array is copied under the lock and setDead is called outside it, so the lock is
			// not held during the softphone calls.
			sps = spb.toArray();
		}
		for (SoftPhone softphone : sps) {
			if (softphone != null)
				softphone.setDead(10);
		}
	}
}
