package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.threads.WatchedThread;

import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Base class for socket threads used by gateways to connect to collectors (e.g. ASC Server)
 *
 */
public abstract class SocketThread extends WatchedThread implements SocketInterface {

	private static Logger log = Logger.getLogger(SocketThread.class);

	/** Alarm message when no URL is set
	 *
	 */
	public static final String NOURL = "alarms.url.nourl";

	/** Alarm message when port is not a number
	 *
	 */
	public static final String BADPORT = "alarms.url.badport";

	/** Alarm message when socket cannot be created e.g. node cannot be contacted on this port
	 *
	 */
	public static final String SOCKETERR = "alarms.url.socket";

	/** Alarm message when some other exception occurs whilst socket is being set up
	 */
	public static final String LINKERR = "alarms.url.general";

	/** Alarm message when the host cannot be resolved
	 *
	 */
	public static final String UNKNOWNHOST = "alarms.url.unknownhost";

	/** Alarm message when connection is made
	 *
	 */
	public static final String LINKUP = "alarms.url.linkup";





	private SocketHelper sockethelper;		// current connection to ASC Server

	public SocketHelper getSocketHelper() {
		if (sockethelper == null)
			sockethelper = new SocketHelper(this);
		return sockethelper;
	}


	/**
	 * Set up a connection to the server given by getURL() in the form <ip address>:port
	 * and process messages. Every second poll() is called and timeouts are checked;
	 * every minute slowpoll() is called and the connection is checked and rebuilt if needed.
	 *
	 * If an error occurs then an alarm is raised and the error is logged.
	 * setLinkStatus is called after a successful connection to the server.
	 *
	 */
	public void run() {
		// if url changed then exit socket and recreate
		String lasturl = "";

		log.info("SocketThread started");

		long lastRun = 0;
		long lastTick = 0;
		// main loop
		String url = null;
		while(!isExitRequested()) {
			try {
				// Timeouts and poll run about once a second whatever the read loop does.
				if (System.currentTimeMillis() - lastTick >= 1000) {

					getSocketHelper().checkConnectTimeout(this);
					getSocketHelper().checkReconnectTimeout(this);
					getSocketHelper().checkInactivityTimeout(this);
					try {
						poll();
					} catch (Exception e) {
						// ignore
					}
					lastTick = System.currentTimeMillis();
				}

				// Connect to ASC server and process messages
				if (System.currentTimeMillis() - lastRun < 60000) {
					// Dont hit server too hard.
					if (!getSocketHelper().readAndWrite())
						continue;
				} else {

					slowpoll();
					lastRun = System.currentTimeMillis();

					int port = 0;
					url = getURL();
					if(url == null || url.length() == 0) {
						log.debug("no url is set");
					}
					else {
						String node;
						// get port number
						int colonpos = url.lastIndexOf(":");
						if (colonpos == -1)
							node = url;
						else {
							node = url.substring(0, colonpos).trim();
							String pstr = url.substring(colonpos+1);
							if (pstr == null || pstr.trim().length() == 0) {
								if (isNeeded()) {
									Alarms.addFiltered(3, NOURL+getKey(), NOURL, getName(), null);
								}
								log.debug("no url is set");
								// continue skips setting lastRun nowhere, since it was already
								// set, so the next try waits a minute.
								continue;
							}
							Alarms.clearFiltered(NOURL+getKey(), null, null, null);

							try {
								port = Integer.parseInt(pstr);
							} catch (NumberFormatException nfe) {
								// Clear previous port alarm
								if (lasturl != null && !lasturl.equalsIgnoreCase(pstr)) {
									Alarms.clearFiltered(BADPORT+getKey()+lasturl, null, null, null);
								}
								// Raise alarm for this bad port
								Alarms.addFiltered(3, BADPORT+getKey()+pstr, BADPORT, getName(), pstr);
								continue;
							}
						}

						// Check current socket
						if (getSocketHelper().getSocket() != null) {
							// A changed URL drops the old socket so the next step reconnects to
							// the new address.
							if (!lasturl.equals(url)) {
								log.debug("shutting down socket as url changed");
								// URL changed
								shutdownSocket();
							} else if (!getSocketHelper().getSocket().isConnected()) {
								log.debug("Shutting down socket as unconnected");
								shutdownSocket();
							}
						}
						// Connect a socket if not already up
						if(getSocketHelper().getSocket() == null) {
							if (!url.equals(lasturl))
								Alarms.clearFiltered(SOCKETERR+getKey()+lasturl, null, null, null);
							try {
								log.debug("Trying a socket");
								getSocketHelper().initSocket(new Socket(node, port));
								log.debug("through it");

								// The hello is queued and goes out on the next readAndWrite.
								getSocketHelper().send(getHelloMsg());
								// Indicate that link is up
								setLinkStatus(true);
								getSocketHelper().resetActivity();
								Alarms.clearFiltered(SOCKETERR+getKey()+url, LINKUP, getName(), url);
								Alarms.clearFiltered(LINKERR+getKey()+url, LINKUP, getName(), url);
							} catch (UnknownHostException e) {
								Alarms.addFiltered(3, SOCKETERR+getKey()+url, UNKNOWNHOST, e.getMessage(), getKey());
								shutdownSocket();
							} catch (Exception e) {
								log.error("Socket problem "+e.getMessage());
								// Raise alarm and do a reset
								Alarms.addFiltered(3, SOCKETERR+getKey()+url, SOCKETERR, url, e.getMessage());
								shutdownSocket();
							}
						}
						// Recorded only after a connect attempt, so alarm keys for the old URL can
						// be cleared later.
						lasturl = url;
					}
				}
			} catch (Exception e) {
				Alarms.addFiltered(3, LINKERR+getKey()+url, LINKERR, url, e.getMessage());

				log.error("SocketThread problem", e);
				// Any other failure drops the socket; the next minute's pass reconnects.
				shutdownSocket();
			}
		} // while not exit requested


		// Shutdown thread
		shutdownSocket();
		log.info("SocketThread ending");
	}

	protected void shutdownSocket() {
		getSocketHelper().shutdownSocket();
		setLinkStatus(false);
	}

	public void send(String command) {
		getSocketHelper().send(command);
	}

	protected String getHelloMsg() {
		// Identify this install by its licence serial number
		return "1 HELLO CMAPICapture "+ SystemBean.getInstance().getLicense().getSerialnumber();
	}



	public void onConnectTimeout() {
		log.warn("Initial Connection Timeout");		// default behaviour - override in extended class
	}



	public void onReconnectTimeout() {
		log.warn("Reconnection Timeout");			// default behaviour - override in extended class
	}



	public void onInactivityTimeout() {
		log.warn("Inactivity Timeout");				// default behaviour - override in extended class
	}

	/** Override me if you need to do things every minute
	 *
	 */
	public void slowpoll() {
		// to be overidden
	}

	/** Override me if you need to do things every second e.g. read inputs
	 *
	 */
	public void poll() {
		// to be overidden
	}

	protected abstract String getURL();

	protected abstract boolean isNeeded();

	protected abstract String getKey();

	protected abstract String getName();

	protected abstract void setLinkStatus(boolean b);

}
