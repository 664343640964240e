/*
 * Master side of a master/slave link: on top of the ListenerThread loop it pings the peer each
 * second and maps the peer's text replies onto RemoteSSCPort objects in the SSCPool. Ports are
 * created on 1 ONLINE and later events find them by their STN field. When the connection ends or
 * times out, all recordings tied to this thread are reassigned through the pool.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.jtapi.RemoteSSCPort;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.service.CSCMProperties;

import org.apache.log4j.Logger;

public class MasterThread extends ListenerThread
{
	private static Logger log = Logger.getLogger(MasterThread.class);

	public void run()
	{
		log.info("MasterThread starting");
		// Overrides the 60 s timeout set in init, defaulting to 30 s.
		sockethelper.setInactivityTimeout(CSCMProperties.getInt("slave.inactivitytimeout", 30));
		super.run();
		// Reaching here without an exit request means the socket loop ended on its own, so
		// recordings are handed back to the pool.
		if(!isExitRequested())
			// socket closed but this is still active. Move this thread's recordings
			SSCPool.getInstance().reassignAllRecordings(this);
		log.info("MasterThread ending");
	}
	public void poll()
	{
		log.debug("ping");
		sockethelper.sendIfUp("1 PING");
	}
	public void slowpoll()
	{
		
	}
	public void processCommand(String command)
	{
		log.debug("Got " + command);
		if(command.equals("1 PONG"))
		{
			// heartbeat all's well
		}
		else if(command.startsWith("1 HELLO"))
			super.processCommand(command);
		else
		{
			if(command.startsWith("1 ONLINE"))
			{
				// Creates and registers a new remote port keyed by the STN field value.
				RemoteSSCPort sscport = new RemoteSSCPort(sockethelper.getDelimitedField("STN"),this,2);
				SSCPool.getInstance().addSSCPort(sscport);
			}
			else
			{
				DumbSPOwner sscport = SSCPool.getInstance().getSSCPort(sockethelper.getDelimitedField("STN"));
				// Events for unknown STN values or for ports that are not remote are logged and
				// dropped.
				if(sscport instanceof RemoteSSCPort == false)
				{
					log.error("Unrecognised remote port referenced in : " + command);
					return;
				}
				RemoteSSCPort remport = (RemoteSSCPort) sscport;
				if(command.startsWith("1 STARTED"))
				{
					remport.goActive(sockethelper.getDelimitedField("INUM"));
				}
				else if(command.startsWith("1 STOPPED"))
				{
					remport.hasStopped(command);
				}
				else if(command.startsWith("3 PAUSED"))
				{
					remport.hasPaused();
				}
				else if(command.startsWith("3 RESUMED"))
				{
					remport.hasResumed();
				}
				else if(command.startsWith("1 HUNGUP"))
				{
					remport.onHungup();
				}
				else if(command.startsWith("1 ERROR"))
				{
					remport.onFaulty();
				}
			}
		}
	}

	public void onInactivityTimeout()
	{
		// Recordings are reassigned before the base handler closes the socket and raises the
		// alarm.
		SSCPool.getInstance().reassignAllRecordings(this);
		super.onInactivityTimeout();
	}
	public void onConnectTimeout()
	{
		SSCPool.getInstance().reassignAllRecordings(this);
		super.onConnectTimeout();
	}
	public void onReconnectTimeout()
	{
		SSCPool.getInstance().reassignAllRecordings(this);
		super.onReconnectTimeout();
	}
}
