/*
 * Runs the core service lifecycle: createService, then startService, then stopService.
 * createService reads witness.home from the JVM system properties, loads the config file, sets up
 * logging, empties tmp and loads the native libraries. startService waits for the database,
 * initialises SystemBean and registers worker threads with ThreadWatcher. The thread set depends
 * on whether the system is CSIPO. stopService stops the threads, waits a bounded time for the
 * recording queue to drain, and then forces the JVM to exit.
 */
package com.velvorix.cscm.service;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.DBMaker;
import com.velvorix.cscm.engine.CMAPITicklerThread;
import com.velvorix.cscm.engine.CSIPOThread;
import com.velvorix.cscm.engine.DeleterThread;
import com.velvorix.cscm.engine.DiskManagerThread;
import com.velvorix.cscm.engine.EQBCopyThread;
import com.velvorix.cscm.engine.EQBPortPoolController;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.JTAPITicklerThread;
import com.velvorix.cscm.engine.MailerThread;
import com.velvorix.cscm.engine.MasterListener;
import com.velvorix.cscm.engine.PrimaryListener;
import com.velvorix.cscm.engine.SNMPEngine;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.engine.TickTockThread;
import com.velvorix.cscm.engine.UnifyPortPoolController;
import com.velvorix.cscm.eware.EwareThread;
import com.velvorix.cscm.jtapi.AgentTracker;
import com.velvorix.cscm.jtapi.DirectoryLookup;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.recording.RecordingSPOwner;
import com.velvorix.cscm.uarchive.ArchiveThread;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g729jni.G729jniCodec;
import com.velvorix.ndvdjni.DVDDrive;
import com.velvorix.osutils.OSUtils;
import com.velvorix.threads.ThreadWatcher;
import com.verint.kmc.RSAKeyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/*******************************************************************************
 *
 * Service class for the CSCM and CSIPO application. It loads the local (to the service)
 * properties file, sets up logging and the JNI libraries, and starts all the threads listed and
 * configured accordingly. The threads are started through the <b>ThreadWatcher</b> class so that
 * they are shut down in a strict order.
 *
 */
public class CSCMService
{
	public static final String SERVICE_NAME = "cscm";

	public static final String ALTPROPS_NAME = "csipo";

	private ThreadWatcher threadWatcher;

	public void createService() throws Exception
	{
		Properties prop = CSCMProperties.getInstance();

		String home = System.getProperty("witness.home");
		// Every later step builds paths from this value, so startup stops here rather than failing
		// later.
		if (home == null)
		{
			System.err.println("Witness Home not set");
			throw new NullPointerException("Witness Home not set");
		}

		File homedir = new File(home);
		if (!homedir.isDirectory())
		{
			System.err.println("Witness home does not point to a directory: " + homedir.getAbsolutePath());
			throw new IOException("Witness home does not point to a directory: " + homedir.getAbsolutePath());
		}

		File propertiesdir = new File(homedir, "properties");
		File configfile = new File(propertiesdir, SERVICE_NAME + ".properties");

		try
		{
			if (!configfile.exists())
				configfile = new File(propertiesdir, ALTPROPS_NAME + ".properties");
			FileInputStream inStream = new FileInputStream(configfile);
			prop.load(inStream);
			inStream.close();
		}
		catch (IOException e)
		{
			System.err.println("Unable to load properties file:" + configfile.getAbsolutePath());
			throw e;
		}

		// Copies the home into the shared properties so that CSCMProperties.getWitnessHome works
		// for other classes, for example when loading the beep wav.
		prop.setProperty("witness.home", home);

		Logger log = Logger.getLogger("com.velvorix");

		log.setAdditivity(false);
		// Unrecognised level names fall back to INFO.
		log.setLevel(Level.toLevel(prop.getProperty("log.level", "INFO"), Level.INFO));

		Appender appender = log.getAppender("swhh");
		// Skips appender creation if an appender named swhh is already attached, so a repeated
		// call adds no duplicate log output.
		if (appender == null)
		{
			try
			{
				File logsdir = new File(homedir, "logs");
				logsdir.mkdirs();

				File logfile = new File(logsdir, SERVICE_NAME + ".log");
				appender = new DailyRollingFileAppender(new PatternLayout("%d{ISO8601} [%t] %-5p %c - %m%n"),
						logfile.getAbsolutePath(), "'.'yyyy-MM-dd");
				appender.setName("swhh");
				log.addAppender(appender);
				// The same appender also receives com.verint logging, so both packages write to
				// cscm.log.
				Logger.getLogger("com.verint").addAppender(appender);
			}
			catch (IOException e)
			{
				Logger.getRootLogger().fatal("Cant create swhh appender", e);
				throw e;
			}
		}

		Logger.getLogger(getClass()).info("service " + SERVICE_NAME + " starting");

		// Clean up temp dir
		File tempdir = new File(new File(home), "tmp");
		if (!tempdir.exists())
			tempdir.mkdir();
		else
		{
			File[] files = tempdir.listFiles();
			// Only direct children are deleted; File.delete returns false for a non-empty
			// subdirectory, which then stays in place.
			for (File file : files)
				file.delete();
		}

		// Load JNI libs or else
		try
		{
			File etcdir = new File(home, "lib");
			G726jniCodec.loadLibrary(etcdir);
			G729jniCodec.loadLibrary(etcdir);
			DVDDrive.loadLibrary(etcdir);
			OSUtils.loadLibrary(etcdir);
		}
		catch (UnsatisfiedLinkError e)
		{
			Logger.getLogger(getClass()).fatal("jni load error " + e.getMessage());
			// Rethrown so the service does not start without its codecs and OS helpers.
			throw e;
		}

	}

	public void startService() throws Exception
	{
		// Try to open database store
		boolean gotDB = false;
		// Blocks indefinitely, retrying every 5 s, until DBMaker.check succeeds; no thread is
		// started before the database is reachable.
		while (!gotDB)
		{
			try
			{
				DBMaker.check();
				gotDB = true;
			}
			catch (Exception e)
			{
				Logger.getLogger(getClass()).fatal("startService waiting due to exception checking database " + e.getMessage());
				try { Thread.sleep(5000); } catch(InterruptedException ie) { }
			}
		}

		Alarms.generateAlarm("err.system.restart", 1, null, null);
		Audit.logProperties(CSCMProperties.getInstance());

		// Initialised before any thread is registered, since license and encryption state are read
		// from SystemBean below and in stopService.
		SystemBean.getInstance().init();

		threadWatcher = ThreadWatcher.getInstance();

		threadWatcher.addThread(new MailerThread(), "Mailer thread");
		// Both flags default to true, and either one set to false disables the disk manager.
		if(CSCMProperties.getBoolean("cscm.diskmanager", true) && CSCMProperties.getBoolean("csipo.diskmanager", true))
			threadWatcher.addThread(new DiskManagerThread(), "DiskManager thread");

		threadWatcher.addThread(EwareThread.getInstance(), "DB thread");

		if (CSCMProperties.isCSIPO())
		{
			threadWatcher.addThread(new CSIPOThread(), "CSIPO thread");
			threadWatcher.addThread(new TickTockThread(), "Time Driven thread");
			threadWatcher.addThread(new ArchiveThread(), "Archive thread");
			threadWatcher.addThread(new SNMPEngine(), "SNMP thread");
		}
		else
		{
			threadWatcher.addThread(CMAPITicklerThread.getInstance(), "CMAPI Tickler thread");
			threadWatcher.addThread(new TickTockThread(), "Time Driven thread");
			threadWatcher.addThread(new ArchiveThread(), "Archive thread");
			threadWatcher.addThread(MasterListener.getInstance(), "Master Listener thread");
			threadWatcher.addThread(EQBPortPoolController.getInstance(), "EQB Pool thread");
			threadWatcher.addThread(EQBCopyThread.getInstance(), "EQB Copy thread");
			threadWatcher.addThread(EQConnectThread.getInstance(), "EQConnect thread");
			threadWatcher.addThread(UnifyPortPoolController.getInstance(), "Unify Pool thread");
			threadWatcher.addThread(DeleterThread.getInstance(), "Deleter thread");
			threadWatcher.addThread(JTAPIThread.getInstance(), "JTAPI thread");
			threadWatcher.addThread(new JTAPITicklerThread(), "JTAPI Tickler thread");
			threadWatcher.addThread(AgentTracker.getInstance(), "Agent Tracker");
			threadWatcher.addThread(DirectoryLookup.getInstance(), "Directory Lookup");
			threadWatcher.addThread(new SNMPEngine(), "SNMP thread");

			// A standby server gets the standby pool controller. The primary listener is added on
			// a non-standby server, or on a standby when standby.main is true, in which case both
			// run.
			if (SystemBean.getInstance().getLicense().isStandbyServer())
				threadWatcher.addThread(StandbySocketPoolController.getInstance(), "StandbyPoolController thread");
			if (!SystemBean.getInstance().getLicense().isStandbyServer() || CSCMProperties.getBoolean("standby.main", false))
				threadWatcher.addThread(PrimaryListener.getInstance(), "Primary Listener thread");
		}

	}

	public void stopService() throws Exception
	{
		Alarms.generateAlarm("err.system.shutdown", 0, null, null);


		// threadWatcher is null if startService never ran, and then only the alarm and the
		// shutdown steps below happen.
		if (threadWatcher != null)
			threadWatcher.stopAll(2000);

		// wait for dbase q to flush before finally exiting
		Thread.sleep(1000);
		long started = System.currentTimeMillis();
		// Polls every 200 ms for about 30 s after the 1 s pause, then gives up with a warning so
		// shutdown cannot hang on the queue.
		while (!RecordingSPOwner.isRecordingQEmpty())
		{
			Thread.sleep(200);
			if (System.currentTimeMillis() - started > 30000)
			{
				Logger.getLogger(getClass()).warn("Broke out of shutdown wait loop - dbase q not empty");
				break;
			}
		}

		// The KMS client is shut down only when encryption is enabled.
		if(SystemBean.getInstance().isEncrypting())
			{
			Logger.getLogger(getClass()).info("Shutting down KMS client");
			RSAKeyManager.shutdown();
			}
		Logger.getLogger(getClass()).info("Shutdown complete");

		// safety net to ensure service exits
		Thread killer = new Thread(new Runnable() {
			public void run()
			{
				try
				{
					Thread.sleep(5000);
					System.exit(0);
				}
				catch(InterruptedException e) { }
			}
		}, "Killer");
		// As a daemon thread, the killer does not keep the JVM alive itself; it forces System.exit
		// only if the JVM is still running 5 s after stopService returns.
		killer.setDaemon(true);
		killer.start();
	}

	public void destroyService() throws Exception
	{
	}

	public String getName()
	{
		return "CSCM core service";
	}
}
