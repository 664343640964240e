/*
 * Polls the Mailer singleton once a second and sends queued mail once its send time has passed,
 * keeping a filtered alarm in step: success clears it, any exception sets it and the loop carries
 * on.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Mailer;
import com.velvorix.threads.WatchedThread;

import org.apache.log4j.Logger;

public class MailerThread extends WatchedThread
{
	public static final String MAILERTHREAD = "MailerThread";
	private static Logger log = Logger.getLogger(MailerThread.class);
	
	@Override
	public void run()
	{
		log.info("MailerThread started");
		Mailer mailer = Mailer.getInstance();
		while(!isExitRequested())
		{
			try
			{
				// sendAtms is compared with the current clock in epoch milliseconds.
				if(!mailer.isEmpty() && System.currentTimeMillis()>mailer.sendAtms())
				{
					mailer.SendNow();
					// send succeeded, so clear out any errors
					Alarms.clearFiltered(MAILERTHREAD,"info.mail.sent",null,null);
				}
			}
			catch(Exception e)
			{
				log.debug("Exception sending mail " + e.getMessage());
				Alarms.addFiltered(3,MAILERTHREAD,e.getMessage(),null,null);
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
		log.info("MailerThread exiting");
	}
}
