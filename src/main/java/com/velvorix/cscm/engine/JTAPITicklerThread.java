/*
 * Background heartbeat that roughly every ten seconds asks the JTAPI link for the switch time and
 * records in the static lastgood when it last answered. lastgood is shared by all instances and
 * reads 0 while the link is down or after acknowledge.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.threads.WatchedThread;

import org.apache.log4j.Logger;

public class JTAPITicklerThread extends WatchedThread
{
	private static Logger log = Logger.getLogger(JTAPITicklerThread.class);
	private static long lastgood = 0;

	public static long getLastGood()
	{
		return lastgood;
	}
	@Override
	public void run()
	{
		log.info("JTAPITicklerThread started");
		long ticks = 0;
		while(!this.isExitRequested())
		{
			// The counter starts at 0, so the first check runs at once, then on every tenth
			// one-second pass.
			if((ticks++)%10==0)
			{
				JTAPIThread jtapi = JTAPIThread.getInstance();
				if(jtapi.isLinkUp())
				{
					long now = System.currentTimeMillis();
					try
					{
						if(jtapi.getSwitchTime()!=null)
						{
							lastgood = System.currentTimeMillis();
							// now is taken before the call, so the difference is how long
							// getSwitchTime took.
							if((lastgood-now)>5000)
								log.warn("JTAPI slow. Heartbeat took " + (lastgood-now) + " ms.");
						}
						else
							log.warn("JTAPI heartbeat unsuccessful.");
					}
					catch(Exception e)
					{
						log.debug("getSwitchTime threw " + e.getMessage() + " Exceptions class="+e.getClass().getName());
					}
				}
				else
					lastgood = 0;
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// continue
			}
		}
		log.info("JTAPITicklerThread exiting");
	}
	public static void acknowledge()
	{
		lastgood = 0;
	}
}
