package com.velvorix.cscm.webapp;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.service.CSCMService;
import com.velvorix.vx2.database.CSCMHelper;
import com.velvorix.vx2.database.DatabaseHelper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jcifs.Config;

import org.apache.log4j.Logger;

/**
 * Starts the CSCM service when the web app starts and stops it when the web app ends.
 */
public class CSCMContextListener implements ServletContextListener
{
	/**
	 * Static, so getHelper and lifecycle calls share one service for the web app.
	 */
	private static CSCMService service=null;
	
	public void contextInitialized(ServletContextEvent event)
	{
		Logger log=null;
		
		service=new CSCMService();
		try
		{
			service.createService();
			// The logger is normally created after createService succeeds; a failure there gets
			// a logger in the handler below.
			log=Logger.getLogger(getClass());
			setupSSO(log);
			// SSO settings are applied before the service starts.
			service.startService();
		}
		catch (Exception e)
		{
			if (log==null)
				log=Logger.getLogger(getClass());
			log.fatal("Fatal exception starting service",e);
		}

		if (log!=null)
			log.info("webapp cscmweb starting");
	}
	
	public void contextDestroyed(ServletContextEvent event)
	{
		Logger log=Logger.getLogger(getClass());

		// Guards against stop being called when no service was created.
		if (service!=null)
		{
			try
			{
				service.stopService();
				service.destroyService();
			}
			catch (Exception e)
			{
				log.error("Exception stopping service",e);
			}
			// Cleared so a later destroy does not stop it twice.
			service=null;
		}
				
		log.info("webapp cscmweb ending");
	}

	/**
	 * Get an instance of a database helper driver object.
	 * @return database helper or null if an exception is generated
	 */
	public static DatabaseHelper getHelper()
	{
		Class helperClass=CSCMHelper.class;
		DatabaseHelper helper;
		
		try
		{
			helper=(DatabaseHelper)helperClass.newInstance();
		}
		catch (Exception e)
		{
			Logger.getLogger(CSCMContextListener.class).error("exception creating helper instance: "+e.getMessage());
			// Callers use the result directly, so a null here leads to an exception in them.
			return null;
		}
		return helper;
	}
	
	/**
	 * Set up single-sign on details if set. 
	 */
	private void setupSSO(Logger log)
	{
		CSCMProperties props=CSCMProperties.getInstance();
		String dc=props.getProperty("sso.dc");
		String domain=props.getProperty("sso.domain");
		
		// The default is DNS only; the WINS branch widens it.
		Config.setProperty("jcifs.resolveOrder","DNS");
		// sso.dc takes priority over sso.domain when both are set.
		if (dc!=null)
		{
			if (domain!=null)
				log.error("Both sso.dc and sso.domain specified - using sso.dc");
			props.setProperty("sso.enabled","true");
		}
		else if (domain!=null)
		{
			String wins=props.getProperty("sso.wins");
			// Without sso.wins, the domain setting alone does not enable SSO.
			if (wins==null)
			{
				log.error("sso.domain is specified, but sso.wins is not - sso not enabled");
				return;
			}
			props.setProperty("sso.enabled","true");
			props.setProperty("sso.usewins","true");
			Config.setProperty("jcifs.smb.client.domain",domain);
			Config.setProperty("jcifs.netbios.wins",wins);
			Config.setProperty("jcifs.resolveOrder","WINS,DNS");
		}
	}
}
