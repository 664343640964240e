package com.velvorix.audioserver;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhone;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The audio server's ports: one for each soft phone of the "replay" recording mode, numbered
 * from 0. A port is handed to one client by allocate and given back by release, or by the pool
 * once it has been idle for its timeout.
 */
public class ReplayPool
{
	private static Logger log = Logger.getLogger(ReplayPool.class);

	private static ReplayPool instance = null;

	private ReplayPort[] ports;

	/**
	 * Made when first asked for (AudioServerServlet.init), from the replay soft phones there are
	 * then; empty if the recorder does not exist yet (no valid licence).
	 */
	public static synchronized ReplayPool getInstance()
	{
		if (instance == null)
			instance = new ReplayPool();
		return instance;
	}

	private ReplayPool()
	{
		Recorder rec = SystemBean.getInstance().getRecorder();
		// With no recorder there are no ports and no timer. Otherwise port n is the n-th soft
		// phone of the replay pool, in the order that pool lists them.
		SoftPhone[] phones = (rec == null) ? new SoftPhone[0] : rec.getPortPools().get(PortPools.REPLAY).getSoftphones().toArray();
		ports = new ReplayPort[phones.length];
		for (int i = 0; i < phones.length; i++)
			ports[i] = new ReplayPort(phones[i]);
		if (ports.length > 0)
		{
			log.info("audio server has " + ports.length + " replay ports");
			// The timer thread is a daemon, so it does not keep the JVM running. It checks once a
			// second, so a port goes back to the pool up to about a second after its timeout has
			// passed.
			new Timer("replayport.timeouts", true).schedule(new TimerTask()
			{
				public void run()
				{
					releaseIdle();
				}
			}, 1000, 1000);
		}
	}

	public int getCount()
	{
		return ports.length;
	}

	/**
	 * @return the index of a free port, now allocated, or -1 if all are in use
	 */
	public synchronized int allocate(String remoteAddr)
	{
		// The lowest free index is always handed out first.
		for (int i = 0; i < ports.length; i++)
		{
			if (!ports[i].isAllocated())
			{
				ports[i].allocate();
				log.debug("port " + i + " allocated to " + remoteAddr);
				return i;
			}
		}
		log.warn("no free replay port for " + remoteAddr);
		return -1;
	}

	public ReplayPort getPort(int n)
	{
		return ports[n];
	}

	public synchronized void release(int n)
	{
		ports[n].release();
	}

	/**
	 * This runs on the timer thread. It holds the same lock as allocate and release, so a port
	 * cannot be released while it is being handed out.
	 */
	private synchronized void releaseIdle()
	{
		long now = System.currentTimeMillis();
		for (int i = 0; i < ports.length; i++)
		{
			if (ports[i].isIdle(now))
			{
				log.info("replay port " + i + " idle, released");
				ports[i].release();
			}
		}
	}
}
