package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.service.CSCMProperties;

import org.apache.log4j.Logger;

/**
 * The socket thread for talking to the primary W.R., one of
 * potentially several connections on a pool for that.
 * 
 * Does not even attempt to connect unless this recorder is
 * licensed as a standby server and is viable.
 */
public class StandbyThread extends SocketThread {
	private static Logger log = Logger.getLogger(StandbyThread.class);

	private String primary = null;
	/**
	 * True while the link is up or still being tried; cleared when a
	 * connect, reconnect or inactivity timeout occurs.
	 */
	private boolean trying = true;
	private boolean status = false;

	public StandbyThread(String url) {
		// We have of course tried
		trying = true;
		// But so far no luck
		status = false;
		primary = url;
	}

	public void dropLink()
	{
		shutdownSocket();
	}

	protected String getHelloMsg()
	{
		// Tells the primary whether this recorder is active and whether it is marked as the main
		// standby.
		return super.getHelloMsg() + (SystemBean.getInstance().isActive() ? " ACTIVE" : " STANDBY") + 
				(CSCMProperties.getBoolean("standby.main", false) ? " MAIN" : " NORMAL");
	}

	/**
	 * Sends a "failure" code over the socket.
	 * @param err
	 * @param sp
	 * @param param1
	 * @param param2
	 */
	public void sendErr(String err, SoftPhone sp, String param1, String param2)
	{
		// Leading "1 -1" marks a failure reply; each non-null parameter follows as a PARM field.
		StringBuffer msg = new StringBuffer("1 -1");
		msg.append(SocketHelper.Parameter("DESC", err));
		if (param1 != null)
		{
			msg.append(SocketHelper.Parameter("PARM", param1));
		}
		if (param2 != null)
		{
			msg.append(SocketHelper.Parameter("PARM", param2));
		}
		getSocketHelper().sendIfUp(msg.toString());
	}
	
	/**
	 * Main thread method.  Straight to the superclass, connect and
	 * listen for commands from the primary, but only if the recorder
	 * is viable.
	 */
	@Override
	public void run() {
		// No point in wasting anyone's time if we would not be viable and
		// useful anyway.
		SystemBean sys = SystemBean.getInstance();
		// Without a standby license and a viable system the thread ends at once and no link is
		// attempted.
		if (sys.getLicense().isStandbyServer() && sys.isViable())
		{
			log.info("StandbyThread started");
			// Set to what the user wants, not the defaults
			getSocketHelper().setConnectTimeout(CSCMProperties.getInt("standby.connecttimeout", 120));
			getSocketHelper().setInactivityTimeout(CSCMProperties.getInt("standby.inactivitytimeout", 30));
			getSocketHelper().setReconnectTimeout(CSCMProperties.getInt("standby.reconnecttimeout", 60));

			super.run();
			log.info("StandbyThread ending");
		}
		else
		{
			log.warn("This recorder not viable - will not attempt to talk to primary");
		}
	}

	public void confirm() {
		// Positive feedback to the other side
		getSocketHelper().sendIfUp("1 0");
	}

	public void processCommand(String command)
	{
		log.debug("Parsing " + command);
		SystemBean sys = SystemBean.getInstance();
		if (command.startsWith("1 GOACTIVE"))
		{
			// Primary not OK means this standby should take over; GOSTANDBY sets it back.
			sys.setPrimaryOK(false);
			confirm();
		}
		else if (command.startsWith("1 GOSTANDBY"))
		{
			sys.setPrimaryOK(true);
			confirm();
		}
		else if (command.startsWith("1 PING"))
		{
			confirm();
		}
		else if (command.startsWith("1 CONFIG"))
		{
			// Apply the config straight away
			StandbySocketPoolController.getInstance().applyConfig(this, command);
			// Restart the inactivity timer
			getSocketHelper().resetActivity();
			confirm();
			log.debug("Confirmed");
		}
	}

	@Override
	public void onConnectTimeout() {
		super.onConnectTimeout();
		Alarms.generateAlarm("standby.reason.connecttimeout", 3, primary, null);
		setTrying(false);
	}

	@Override
	public void onReconnectTimeout() {
		super.onReconnectTimeout();
		Alarms.generateAlarm("standby.reason.reconnecttimeout", 3, primary, null);
		setTrying(false);
	}

	/**
	 * Raises an alarm and takes the socket down.
	 */
	@Override
	public void onInactivityTimeout() {
		// Tell the system
		Alarms.generateAlarm("standby.reason.inactivity", 3, primary, null);
		// Alarm is raised first so it is recorded before the socket goes down.
		super.onInactivityTimeout();
		// Flag we aren't connected right now
		setTrying(false);
		shutdownSocket();
	}

	protected String getURL() {
		return primary;
	}

	@Override
	protected boolean isNeeded() {
		return primary != null && primary.length() > 0;
	}

	@Override
	protected String getKey() {
		return "standby " + primary;
	}

	@Override
	protected String getName() {
		return "Primary";
	}

	protected void setTrying(boolean trying) {
		// Only a change is reported, so the pool controller is not asked to rescan on every call.
		if (trying != this.trying) {
			this.trying  = trying;
			StandbySocketPoolController.getInstance().reportTrying();
		}
	}

	public boolean isTrying() {
		return trying;
	}

	@Override
	protected void setLinkStatus(boolean status) {
		if (status != this.status)
		{
			log.debug("Telling StandbySocketPoolController that new status = " + status);
			this.status = status;
			StandbySocketPoolController.getInstance().reportStatus();
		}
		// Any up report marks the thread as trying again, even with no change in status.
		if (status)
		{
			setTrying(true);
		}
	}
}
