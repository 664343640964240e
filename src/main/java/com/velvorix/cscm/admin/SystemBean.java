/*
 * Central singleton holding the system-wide configuration groups and the live active/standby state
 * of this recorder. The private constructor builds the calls, flags, maintenance and satellite
 * setting groups, shaped by licence type and platform; init() then runs any due database vacuum,
 * starts KMS and Kerberos, and creates users, switch and recorder in that order. getSettings
 * resolves a group name across those groups, the switch, mail, users and port pools. Link,
 * viability and licence inputs all funnel into checkActive, which decides whether this server
 * records or backs off. Static getLocalized helpers translate dotted message keys inside free
 * text.
 */
package com.velvorix.cscm.admin;

import com.velvorix.cscm.database.Vacuumer;
import com.velvorix.cscm.engine.CMAPITicklerThread;
import com.velvorix.cscm.engine.DiskManagerThread;
import com.velvorix.cscm.engine.PrimaryListener;
import com.velvorix.cscm.engine.StandbySocketPoolController;
import com.velvorix.cscm.jtapi.CallObserver;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.resources.ServerResources;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.service.EncryptionUtil;
import com.velvorix.osutils.OSUtils;
import com.verint.kmc.RSAKeyManager;
import com.verint.sfi.SFIException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * This is the holder of all the System level information.
 */
public class SystemBean implements Serializable
{

	/**
	 * Shared by all instances; the Kerberos callback and other inner classes log through it.
	 */
	private static Logger log = Logger.getLogger(SystemBean.class);

	public static final String CALLS_SETTINGS = "calls";
	public static final String CALLS_SERIALNUM = "calls.recnumber";

	public static final String CALLS_PATH = "calls.path";
	public static final String CALLS_ARCHIVE = "calls.archivepath";
	public static final String CALLS_MEDIAROOT = "calls.mediaroot";
	public static final String CALLS_BREAKLENGTH = "calls.recordingsplittime";
	public static final String CALLS_MAXDURATION = "calls.maxduration";
	public static final String CALLS_BEEPCYCLETIME = "calls.beepcycletime";
	public static final String CALLS_PURGE = "calls.purgemonths";
	public static final String CALLS_PRIMARY = "calls.primary";
	public static final String CALLS_CENTRAL_DB = "calls.centraldb";
	public static final String CALLS_EQCONNECT = "calls.eqconnect";
	public static final String CALLS_VDN_AS_OWNER = "calls.vdnasowner";
	public static final String CALLS_ALLOW_VACUUM = "calls.allowvacuum";
	public static final String CALLS_CONTROLLERS = "calls.controllerurls";
	
	public static final String CALLS_KMS = "calls.kms";
	public static final String CALLS_KMSPWD = "calls.kmspwd";
	
	public static final String FLAGS_SETTINGS = "flags";
	public static final String LICENSE_ACCEPTED = "licenseaccepted";
	public static final String LICENSE_SEEN = "licenseseen";
	public static final String DISTRIB_STANDBY_SEEN = "distribstandbyseen";
	public static final String MAIN_STANDBY_SEEN = "mainstandbyseen";

	public static final String MTCE_SETTINGS = "mtce";
	public static final String EWAREUSER = "ewareuser";
	public static final String EWAREPASSWORD = "ewarepassword";


	public static final String STANDBYS = "standbys";
	public static final String LASTVACUUM = "lastvacuum";

	public static final String SATELLITE_SETTINGS = "satellite";

	public static final int DEF_BEEP_INTERVAL = 5; // minutes
	public static final int DEF_SPLIT_TIME = 120; // minutes
	public static final int DEF_MAX_DURATION = 10; // hours

    /**
     * Day numbers used by the vacuum tracking are epoch milliseconds divided by this, e.g.
     * 86,400,000 ms is day 1.
     */
    public static final long MS_PER_DAY = 24L*60L*60L*1000L;	

	private License license;
	private Switch sysSwitch;
	private Recorder recorder;
	private Users users;

	/**
	 * Ordered list of locally owned groups: calls first, then flags, mtce and satellite;
	 * refineSettings relies on the calls group being at index 0.
	 */
	private ArrayList<Settings> sysSettings;

	/**
	 * Explicitly set value; when null getOldestOnline computes one on each call without storing
	 * it.
	 */
	private Date oldestOnline;

	private String dvdstate;
	private String dvdlabel;
	private double dvdfreespace = 0;
	/**
	 * Holds one of the DVD_ constants below.
	 */
	private int dvdaction = DVD_NOACTION;

	public static final int DVD_NOACTION = 0;
	public static final int DVD_EJECT = 1;
	public static final int DVD_EJECTANDBACKUP = 2;

	private boolean eWareLinkUp = false;

	private boolean primaryLinkUp = false;
	/**
	 * Only consulted on a standby whose primary link is down: while true checkActive leaves the
	 * state unchanged.
	 */
	private boolean tryingLink = true;
	/**
	 * On a standby, true means the primary is handling recording, so the standby stays idle even
	 * when viable.
	 */
	private boolean primaryOK = false;

	public static final int VIABLE_CALLS_PARTITION = 0x0001;
	public static final int VIABLE_VAR_PARTITION = 0x0002;
	public static final int VIABLE_SYSTEM_PARTITION = 0x0004;
	public static final int VIABLE_SWITCH_CONN = 0x0008;
	public static final int VIABLE_CMAPI = 0x0010;
	public static final int VIABLE_UNIFY = 0x0020;
	public static final int VIABLE_JTAPI = 0x0040;
	public static final int VIABLE_ALL = 0x007f;
	/**
	 * Bit set of the VIABLE_ flags; the server counts as viable only when all seven bits 0x01 to
	 * 0x40 are set, which is 0x7f.
	 */
	private int viable = VIABLE_ALL;

	private boolean active = false;

	/**
	 * Once true and active, checkActive returns early so the server never drops back to standby.
	 */
	private boolean stayactive = false;
	/**
	 * True only for the duration of one checkActive call made from goActive.
	 */
	private boolean forceactive = false;

	private long callstoday = 0;

	/**
	 * Lazily compiled from the recording.barred property; stays null when the property is absent.
	 */
	private Pattern recordingbar = null;

	
	private boolean encrypting = false;
	/**
	 * Result of the last checkKMS poll.
	 */
	private boolean kmsstate;

	private boolean kerberos = false;
	private GSSManager gssmanager;
	private GSSCredential servercred;
	
	private static SystemBean theInstance = null;

	/**
	 * Lazy creation under the class lock, so concurrent first callers share one instance; if the
	 * constructor throws, null is returned and the next call tries again.
	 */
	public static synchronized SystemBean getInstance()
	{
		try
		{
			if (theInstance == null)
			{
				log.debug("creating system bean");
				theInstance = new SystemBean();
			}
			return theInstance;
		}
		catch (Exception e)
		{
			log.fatal("exception creating system bean " + e.getMessage());
			return null;
		}
	}

	public static String getLocalized(String original)
	{
		// A null request lets ServerResources pick its default locale.
		ServletRequest req = null;
		return getLocalized(req, original);
	}

	public static String getLocalized(PageContext pageContext, String original)
	{
		return pageContext == null ? getLocalized(original) : getLocalized(pageContext.getRequest(), original);
	}

	/**
	 * Splits on spaces and carriage returns, keeping the delimiters as tokens so spacing survives;
	 * only tokens containing a dot are treated as message keys, looked up in lower case. A lookup
	 * result beginning with "???" means no message, so the raw word is kept. Example:
	 * "Calls.Error.Open failed" becomes the message for "calls.error.open" followed by " failed".
	 */
	public static String getLocalized(ServletRequest req, String original)
	{
		if (original == null || original.equals(""))
			return original;

		StringBuffer msg = new StringBuffer();
		StringTokenizer tok = new StringTokenizer(original, " \r", true);
		while (tok.hasMoreTokens())
		{
			String word = tok.nextToken();
			if (word.indexOf('.') != -1)
			{
				String localized = ServerResources.getMessage(word.toLowerCase(), req);
				if (localized.startsWith("???"))
					msg.append(word);
				else
					msg.append(localized);
			}
			else
				msg.append(word);
		}

		return msg.toString();
	}

	/**
	 * Localizes the template, fills {0} and {1}, then localizes the whole result again so dotted
	 * keys brought in by the parameters are also translated.
	 */
	public static String getLocalized(ServletRequest req, String original, String param1, String param2)
	{
		if (original == null)
			original = "general.label.notavailable";
		StringBuffer buff = new StringBuffer(getLocalized(req, original));
		insertParam(buff, "{0}", req, param1);
		insertParam(buff, "{1}", req, param2);
		return getLocalized(req, buff.toString());
	}

	public static String getLocalized(PageContext pageContext, String original, String param1, String param2)
	{
		return getLocalized(pageContext.getRequest(), original, param1, param2);
	}

	/**
	 * Replaces the first occurrence of the three-character token with the localized, trimmed
	 * parameter, substituting the not-available label for a blank one. If the template has no such
	 * token, a non-empty parameter is appended as ": param" instead of being lost.
	 */
	private static void insertParam(StringBuffer buff, String token, ServletRequest req, String param)
	{
		int start = buff.indexOf(token);
		if (start != -1)
		{
			if (param == null || param.trim().length() == 0)
				param = "general.label.notavailable";
			buff.replace(start, start + 3, getLocalized(req, param).trim());
		}
		else if (param != null && param.length() > 0)
			buff.append(": ").append(param);
		
	}

	private SystemBean() throws JspException
	{
		// The licence is bound to the eth0 MAC address.
		String mac = OSUtils.macAddress("eth0");

		license = new License(mac);
		sysSettings = new ArrayList<Settings>();
		// Which calls settings exist depends on platform and licence; code that reads an optional
		// one, such as getMaxCallDuration, must allow for it being absent.
		Settings s = new Settings(CALLS_SETTINGS);
		if (CSCMProperties.isCSIPO())
		{
			s.add(new SettingInteger(CALLS_SERIALNUM, 1, 1, 9999));
		}
		if (CSCMProperties.isWindows())
		{
			s.add(new SettingString(CALLS_PATH, "", 1, 200000));
		}
		s.add(new SettingString(CALLS_ARCHIVE, "", 0, (CSCMProperties.isWindows() ? 1 : 200000))); // size limit of 1
																									// on Windows

		// Shorten the media root when it is longer than 5 characters
		String root = getLocalized("archive.label.default");
		if (root.length() > 5)
			root = root.substring(0, 4);
		s.add(new SettingString(CALLS_MEDIAROOT, root, 1, 5));

		if (!CSCMProperties.isCSIPO())
		{
			s.add(new SettingInteger(CALLS_MAXDURATION, DEF_MAX_DURATION, 1, 25));
			s.add(new SettingInteger(CALLS_BREAKLENGTH, DEF_SPLIT_TIME, 1, 1000));
			s.add(new SettingInteger(CALLS_BEEPCYCLETIME, DEF_BEEP_INTERVAL, 1, 3600));
		}
		// Default retention of 60 months, range 1 to 1200.
		s.add(new SettingInteger(CALLS_PURGE, 60, 1, 1200));
		if (!CSCMProperties.isCSIPO())
		{
			s.add(new SettingBoolean(CALLS_VDN_AS_OWNER, false));
		}
		if (!license.isReplayServer())
		{
			// CRS config if not IPO or crs.show set
			if (!CSCMProperties.isCSIPO() || CSCMProperties.getBoolean("crs.show", false))
			{
				s.add(new SettingString(CALLS_CENTRAL_DB, "", 0, 200000));
			}
			if (!CSCMProperties.isCSIPO())
			{
				s.add(new SettingString(CALLS_EQCONNECT, "", 0, 200000));
				s.add(new SettingSemicolonList(CALLS_CONTROLLERS, "", 0, 200000));
			}
		}
		s.add(new SettingBoolean(CALLS_ALLOW_VACUUM, true));
		// KMS config if not IPO or kms.show set
		if (!CSCMProperties.isCSIPO() || CSCMProperties.getBoolean("kms.show", false))
		{
			s.add(new SettingString(CALLS_KMS, "", 0, Integer.MAX_VALUE ));
			s.add(new SettingPassword(CALLS_KMSPWD, "", 0, Integer.MAX_VALUE ));
		}
		
		
		sysSettings.add(s);

		// Runs here, after the calls group is added, so that index 0 already holds it.
		refineSettings();

		s = new Settings(FLAGS_SETTINGS);
		s.add(new SettingBoolean(FLAGS_SETTINGS + "." + LICENSE_ACCEPTED, false));
		s.add(new SettingBoolean(FLAGS_SETTINGS + "." + LICENSE_SEEN, false));
		s.add(new SettingBoolean(FLAGS_SETTINGS + "." + DISTRIB_STANDBY_SEEN, false));
		s.add(new SettingBoolean(FLAGS_SETTINGS + "." + MAIN_STANDBY_SEEN, false));
		s.add(new SettingSemicolonList(FLAGS_SETTINGS + "." + STANDBYS, "", 0, 200000));
		s.add(new SettingSemicolonList(FLAGS_SETTINGS + ".slaves", "", 0, 200000));
		// Default is today's day number, so a fresh install is not due a complete vacuum until the
		// interval has passed.
		s.add(new SettingInteger(FLAGS_SETTINGS + "." + LASTVACUUM,(int)(System.currentTimeMillis()/MS_PER_DAY),
				0, Integer.MAX_VALUE));

		sysSettings.add(s);

		s = new Settings(MTCE_SETTINGS);
		s.add(new SettingString(MTCE_SETTINGS + "." + EWAREUSER, CSCMProperties.getInstance().getProperty("eware.user", "EWCODE"), 0, Integer.MAX_VALUE));
		s.add(new SettingPassword(MTCE_SETTINGS + "." + EWAREPASSWORD, CSCMProperties.getInstance().getProperty("eware.password", "EWARE_PASSWORD_PLACEHOLDER"), 0, Integer.MAX_VALUE));
		sysSettings.add(s);

		s = new Settings(SATELLITE_SETTINGS);
		// The satellite group is filled by Settings itself rather than listed here.
		s.prePopulate();
		sysSettings.add(s);
	}

	/**
	 * Needs the constructor's settings to exist; users and switch must be created before
	 * getRecorder, because the recorder is built on the switch and getSettings resolves "switch"
	 * and "users" through these fields.
	 */
	public void init()
	{
		// Run any due complete vacuum before KMS and recorder start-up
		if (isVacuumDue())
		{
			if (isAllowedToVacuum())
			{
				log.info("DATABASE NEEDS COMPLETE VACUUM");
				// Only Windows actually runs the vacuum; elsewhere the due message is logged and
				// the last vacuum day is left unchanged.
				if (CSCMProperties.isWindows())
				{
					if (Vacuumer.completeVacuum())
					{
						log.info("COMPLETE VACUUM COMPLETED");
						setLastVacuum();
					}
					else
					{
						log.error("COMPLETE VACUUM FAILED. WILL TRY AGAIN ON NEXT RESTART");
					}
				}
			}
			else
			{
				log.warn("COMPLETE VACUUM DUE BUT POSTPONED");
			}
			// Re-enables vacuuming after every due check, so a postponement lasts for one restart
			// only.
			resetAllowedToVacuum();
		}

		initKMS();
		initKerberos();
		
		users = new Users();
		sysSwitch = new Switch();
		getRecorder();

		// Snapshot the config history for this session
		ConfigHistory.SnapshotAndClear();
	}

	/**
	 * Adjusts the calls group to the licence: a standby gains the primary address list if missing,
	 * a plain primary loses it, and a replay server drops recording, standby and central settings
	 * it does not use. Safe to call repeatedly since each add or remove is guarded by a presence
	 * check.
	 */
	public void refineSettings()
	{
		Settings settings = sysSettings.get(0);
		Setting s = settings.get(CALLS_PRIMARY);
		if (license.isStandbyServer())
		{
			if (s == null)
			{
				settings.add(new SettingSemicolonList(CALLS_PRIMARY, "", 1, 200000));
			}
		}
		else
		{
			if (!license.isReplayServer())
			{
				if (s != null)
				{
					settings.remove(CALLS_PRIMARY);
				}
			}
			else
			{
				// Replay licence remove all unwanted settings
				if (settings.get(CALLS_MEDIAROOT) != null)
				{
					settings.remove(CALLS_MEDIAROOT);
				}
				if (settings.get(CALLS_BREAKLENGTH) != null)
				{
					settings.remove(CALLS_BREAKLENGTH);
				}
				if (settings.get(CALLS_MAXDURATION) != null)
				{
					settings.remove(CALLS_MAXDURATION);
				}
				if (settings.get(CALLS_BEEPCYCLETIME) != null)
				{
					settings.remove(CALLS_BEEPCYCLETIME);
				}
				if (settings.get(CALLS_PRIMARY) != null)
				{
					settings.remove(CALLS_PRIMARY);
				}
				if (settings.get(CALLS_CENTRAL_DB) != null)
				{
					settings.remove(CALLS_CENTRAL_DB);
				}
				if (settings.get(CALLS_EQCONNECT) != null)
				{
					settings.remove(CALLS_EQCONNECT);
				}
				if (settings.get(CALLS_VDN_AS_OWNER) != null)
				{
					settings.remove(CALLS_VDN_AS_OWNER);
				}
			}
		}
	}

	public boolean isVacuumDue()
	{
		// Example with the default 180-day interval: stored day 19000 and today 19180 gives 180,
		// so a vacuum is due.
		return (getDaysSinceLastVacuum() >= CSCMProperties.getInt("vacuum.interval", 180));
	}

	public int getDaysSinceLastVacuum()
	{
		SettingInteger s = (SettingInteger) getSettings(FLAGS_SETTINGS).get(LASTVACUUM);
		return (int)(System.currentTimeMillis()/MS_PER_DAY)-s.getIntValue();
	}
	
	public void setLastVacuum()
	{
		SettingInteger s = (SettingInteger) getSettings(FLAGS_SETTINGS).get(LASTVACUUM);
		s.setIntValue((int)(System.currentTimeMillis()/MS_PER_DAY), null);
	}

	public boolean isAllowedToVacuum()
	{
		SettingBoolean s = (SettingBoolean) getSettings(CALLS_SETTINGS).get(CALLS_ALLOW_VACUUM);
		return s.isSet();
	}
	
	public void resetAllowedToVacuum()
	{
		SettingBoolean s = (SettingBoolean) getSettings(CALLS_SETTINGS).get(CALLS_ALLOW_VACUUM);
		// The null second argument is passed through unchanged; its meaning belongs to Setting.
		s.setValue(true, null);
	}
	
		
	/**
	 * When the property is unset, the lookup is repeated on every call and null is returned.
	 */
	public Pattern getBarredPattern()
	{
		if (recordingbar == null)
		{
			String bar = CSCMProperties.getInstance().getProperty("recording.barred", null);
			if (bar != null)
			{
				recordingbar = Pattern.compile(bar);
			}
		}
		return recordingbar;
	}




	public String getCallsPath()
	{
		// Windows takes the path from the calls settings; other platforms read the cscm.calls
		// property, defaulting to /calls.
		return CSCMProperties.isWindows() ? getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_PATH)
				: CSCMProperties.getInstance().getProperty("cscm.calls", "/calls");
	}

	public boolean isCallsPathValid()
	{
		String callspath = getCallsPath();
		if (callspath == null || callspath.length() == 0)
			return false;
		File test = new File(callspath);
		return test.isDirectory();
	}

	public int getPurgeMonths()
	{
		// Returns -1 when the setting holds no value; a non-numeric value throws
		// NumberFormatException from parseInt.
		String pm = getSettings(CALLS_SETTINGS).get(CALLS_PURGE).getValue();
		if (pm != null && !pm.equals(""))
			return Integer.parseInt(pm);
		// -1 when no value is set
		return -1;
	}

	public String getCentralReplayServer()
	{
		return getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_CENTRAL_DB);
	}

	public String getEQConnect()
	{
		return getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_EQCONNECT);
	}


	public SettingSemicolonList getRemoteURLs(String name)
	{
		return (SettingSemicolonList) getSettings(FLAGS_SETTINGS).get(name);
	}

	public SettingSemicolonList getControllerURLs()
	{
		return (SettingSemicolonList) getSettings(CALLS_SETTINGS).get(CALLS_CONTROLLERS);
	}

	public void setRemoteURLs(String name, String secs)
	{
		Setting s = getSettings(FLAGS_SETTINGS).get(name);
		s.setRawValue(secs, null);
	}

	public String getArchivePath()
	{
		return getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_ARCHIVE);
	}

	/**
	 * Lookup order: the reserved names switch, mail and users (case-insensitive), then the local
	 * groups by key, and finally a recorder port pool of that name. Returns null only for a null
	 * name; the switch, users and pool branches need init and the recorder to have run.
	 */
	public Settings getSettings(String name)
	{
		if (name == null)
			return null;

		if (name.equalsIgnoreCase("switch"))
			return sysSwitch.getSettings();
		if (name.equalsIgnoreCase("mail"))
			return Mailer.getInstance().getSettings();
		if (name.equalsIgnoreCase("users"))
			return users.getSettings();

		for (Settings settings : sysSettings)
		{
			if (name.equalsIgnoreCase(settings.getKey()))
				return settings;
		}
		return recorder.getPortPools().get(name).getSettings();
	}

	public int getBeepCycleTime()
	{
		SettingInteger s = (SettingInteger) getSettings(CALLS_SETTINGS).get(CALLS_BEEPCYCLETIME);
		return s.getIntValue();
	}

	public int getCallBreakTime()
	{
		SettingInteger s = (SettingInteger) getSettings(CALLS_SETTINGS).get(CALLS_BREAKLENGTH);
		return s.getIntValue();
	}

	/**
	 * Returns maximum duration in hours for any recording.
	 */
	public int getMaxCallDuration()
	{
		SettingInteger s = (SettingInteger) getSettings(CALLS_SETTINGS).get(CALLS_MAXDURATION);
		// Absent when the constructor or refineSettings left it out; 24 hours is then used.
		if (s == null)
			return 24;
		return s.getIntValue();
	}

	public Date getOldestOnline()
	{
		// Returns the stored value if one was set, or null when there is no recorder or storage
		// index to query.
		if (oldestOnline != null || getRecorder() == null || getRecorder().getNgafs() == null)
			return oldestOnline;

		// Asks storage for the lowest item number recorded under this licence's serial number and
		// converts it to a date.
		long lowestInum = getRecorder().getNgafs().findOldestInum(getLicense().getSerialnumber());
		log.debug("Lowest Inum = " + lowestInum);

		return DiskManagerThread.lookupDate(lowestInum);
	}

	public void setOldestOnline(Date oldestOnline)
	{
		this.oldestOnline = oldestOnline;
	}

	public String getDvdState()
	{
		return dvdstate;
	}

	public void setDvdState(String dvdstate)
	{
		this.dvdstate = dvdstate;
	}

	public String getDvdLabel()
	{
		return dvdlabel;
	}

	public void setDvdLabel(String dvdlabel)
	{
		this.dvdlabel = dvdlabel;
	}

	public double getDvdFreeSpace()
	{
		return dvdfreespace;
	}

	public void setDvdFreeSpace(double dvdfreespace)
	{
		this.dvdfreespace = dvdfreespace;
	}

	public License getLicense()
	{
		return license;
	}

	public Switch getSysSwitch()
	{
		return sysSwitch;
	}

	/**
	 * Synchronized with checkActive, which it calls; no recorder is made while the licence is
	 * invalid, and checkActive does nothing until one exists.
	 */
	public synchronized Recorder getRecorder()
	{
		if (recorder == null && license.isValid())
		{
			recorder = new Recorder(sysSwitch);
			checkActive();
		}
		return recorder;
	}

	public Users getUsers()
	{
		return users;
	}

	public boolean iseWareLinkUp()
	{
		return eWareLinkUp;
	}

	public void seteWareLinkUp(boolean eWareLinkUp)
	{
		this.eWareLinkUp = eWareLinkUp;
	}

	public boolean isPrimaryLinkUp()
	{
		return primaryLinkUp;
	}

	/**
	 * On a standby, when the primary link comes back up, primaryOK becomes the opposite of the
	 * current active state: if the standby has already taken over, primaryOK is false and it keeps
	 * recording rather than handing back.
	 */
	public void setPrimaryLinkUp(boolean primaryLinkUp)
	{
		if (primaryLinkUp && !this.primaryLinkUp)
		{
			log.debug("Primary link status now " + primaryLinkUp);
			if (license.isStandbyServer())
			{
				// primary bounce and we are already active then no longer OK
				primaryOK = !isActive();
			}
		}
		this.primaryLinkUp = primaryLinkUp;
		checkActive();
	}

	public boolean isPrimaryOK()
	{
		return primaryOK;
	}

	/**
	 * Raises or clears the filtered standby alarm to match, then re-evaluates the active state.
	 */
	public void setPrimaryOK(boolean primaryOK)
	{
		this.primaryOK = primaryOK;
		if (!primaryOK)
			Alarms.addFiltered(3, "alarms.standby.primarynotok", "alarms.standby.primarynotok", null, null);
		else
			Alarms.clearFiltered("alarms.standby.primarynotok", "info.standby.primaryok", null, null);
		checkActive();
	}

	public boolean isViable()
	{
		return viable == VIABLE_ALL;
	}

	/**
	 * Example: clearing VIABLE_CMAPI turns 0x7f into 0x6f, which raises the not-viable alarm and,
	 * on a standby, kills the standby socket threads. Setting a bit that is already set changes
	 * nothing and skips the re-evaluation.
	 */
	public void setViable(int feature, boolean state)
	{
		int oldviable = viable;
		if (state)
			viable |= feature;
		else
			viable &= ~feature;
		if (oldviable != viable)
		{
			log.info("Viable now = " + viable + " " + Integer.toHexString(this.viable));
			if (!isViable())
			{
				Alarms.addFiltered(3, "alarms.standby.notviable", "alarms.standby.notviable", null, null);
				if (license.isStandbyServer())
					StandbySocketPoolController.getInstance().killSocketThreads();
			}
			else
				Alarms.clearFiltered("alarms.standby.notviable", "info.standby.viable", null, null);
			checkActive();
		}
	}

	public void setTryingLink(boolean trying)
	{
		tryingLink = trying;
		// Only removing trying does anything to the active status!
		checkActive();
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Decides whether this server records. A primary with connected standbies goes active when
	 * viable, except that it stays idle if a single non-distributed standby or the main standby is
	 * already active and it was neither active nor forced. A primary with none connected goes
	 * active, except while starting up with one expected main standby. A standby goes active when
	 * viable and the primary is not OK, or, with the link down, when no longer trying the link.
	 */
	public synchronized void checkActive()
	{
		if (recorder == null)
			return;

		// Once active and latched, stay active
		if (active && stayactive)
			return;
		
		boolean wasActive = active;
		boolean newActive = active;

		if (!license.isStandbyServer())
		{
			// On a primary.
			PrimaryListener pl = PrimaryListener.getInstance();
			int numStandbies = pl.getNumStandbies();
			boolean distribStandbies = getDistribStandbies();
			if (pl.anyConnected())
			{
				boolean anyactive = pl.anyActive();
				boolean mainStandbyActive = pl.isMainStandbyActive();
				log.info("Active/Standby decision based on: number of standbies known=" + numStandbies
						+ ", is or has been configured for Distributed Standbies=" + distribStandbies
						+ ", anyactive=" + anyactive + ", mainstandbyactive=" + mainStandbyActive + " forceactive="+forceactive);
				
				// Stay idle when a single non-distributed standby or the main standby is already active,
				// unless forced or already active
				if ( ( numStandbies == 1 && ! distribStandbies && anyactive ) || mainStandbyActive )
				{
					if ( forceactive || wasActive ) {
						newActive = isViable();						
					} else {
						log.warn("Single non-ESS standby already active and I was not. Happy to stay idle");
						newActive = false;
					}
				} else {
					newActive = isViable();
				}
				log.debug("Primary, standby is connected, isViable() will be set=" + newActive);
			}
			else
			{
				boolean mainKnown = isMainKnown();
				boolean starting = pl.isStarting();
				log.info("Active/Standby decision based on: number of standbies known=" + numStandbies
						+ ", is or has been configured for Distributed Standbies=" + distribStandbies
						+ ", Main Standby known=" + mainKnown + ", Still in startup=" + starting);
				
				// A single main standby is expected and we are still starting - wait for it
				if ( numStandbies == 1 && (!distribStandbies || mainKnown) && starting )
				{
					// Leaves the state unchanged until a standby connects or start-up ends, both
					// of which call back in here.
					log.debug("Waiting for one main standby.");
					return;
				}
				// Otherwise nothing connected, go active
				log.debug("Primary but NO standbies are connected or >1 Standby or Distributed standbies so forcing myself to go active");
				newActive = true;
			}
		}
		else if (primaryLinkUp)
		{
			log.debug("Standby with link to primary UP");
			newActive = isViable() && !primaryOK;
		}
		else
		{
			log.debug("Standby with link to primary DOWN");
			if (!tryingLink)
			{
				newActive = isViable();
				log.debug("Not trying link, isViable() was " + active);
			}
			else
			{
				log.debug("Trying link still so not changing state");
			}
		}
		// Only a real change triggers the take-over or back-off side effects below.
		if (newActive == wasActive)
			return;
		if (newActive)
		{
			if (license.isStandbyServer())
				Alarms.generateAlarm("alarms.standby.goingactive", 3, null, null);
			else
				log.info("Recorder going ACTIVE");

			if (recorder != null )
			{
				PortPools pools = recorder.getPortPools();
				// Puts every station on every port pool into recording before calls are taken
				// over.
				for ( int i = 0; i < pools.size(); i++ ) {
					PortMode pm = pools.getNthPortMode(i);
					if (pm!=null)
						pm.addAllStns(true);
				}
			}
			
			CallObserver.takeOver();
		}
		else
		{
			// Going standby releases calls, bounces the CMAPI link and stops the recorder.
			CallObserver.backOff();
			Alarms.generateAlarm("info.standby.goingstandby", 0, null, null);
			CMAPITicklerThread.getInstance().bounceCMAPI();
			recorder.stop();
		}
		// Set last, after the side effects of the transition.
		active = newActive;
	}

	public void latchActive()
	{
		stayactive = true;
	}

	/**
	 * Forces only the single evaluation made here; later checks fall back to the normal rules.
	 */
	public void goActive()
	{
		forceactive = true;
		checkActive();
		forceactive = false;
	}

	public int getDvdaction()
	{
		return dvdaction;
	}

	public void setDvdaction(int dvdaction)
	{
		this.dvdaction = dvdaction;
	}

	public void setLogLevel(String newlevel)
	{
		Logger log = Logger.getLogger("com.velvorix");
		// An unrecognised level name leaves the current level unchanged.
		log.setLevel(Level.toLevel(newlevel, log.getLevel()));
	}

	public long getCallsToday()
	{
		return callstoday;
	}

	public void incCallsToday()
	{
		this.callstoday++;
	}

	public void clearCallsToday()
	{
		this.callstoday = 0;
	}
	
	/*
	 * Kerberos test functions
	 */
	public boolean isKerberos()
	{
		return kerberos;
	}
	
	/**
	 * Valid only after initKerberos succeeded; otherwise gssmanager is null.
	 */
	public GSSContext getKerberosContext() throws GSSException
	{
		return gssmanager.createContext(servercred);
	}
	
	
	/*
	 * Kerberos configuration
	 */
	private void initKerberos()
	{
		// Any failed step logs an error and returns with kerberos still false.
		if (CSCMProperties.getBoolean("krb5.enabled", false))
		{
			try 
			{
				// A trial strong decryption; any exception is taken to mean the unlimited-strength
				// policy is not installed.
				EncryptionUtil.decryptStrong("00000000000000000000000000000000");
			}
			catch (Exception e) 
			{
				log.error("Kerberos is configured but unlimited sercurity patch missing");
				return;
			}
			
			final String username = CSCMProperties.getInstance().getProperty("krb5.username");
			final String cryptpass = CSCMProperties.getInstance().getProperty("krb5.password");
			if ( username == null || cryptpass == null )
			{
				log.error("Kerberos is configured but username and/or encrypted password missing");
				return;
			}
			final String password;
			try {
				password = EncryptionUtil.decryptStrong(cryptpass);
			} catch (Exception e) {
				log.error("Kerberos password decrypt failed");
				return;
			}
			final String fpassword = password;
			
			// Set the path to krb5.conf.
			System.setProperty("java.security.krb5.conf", "/home/witness/kerberos/krb5.conf");
			
			// Set the path to login.conf.
			System.setProperty("java.security.auth.login.config", "/home/witness/kerberos/login.conf");			

			try
			{
				LoginContext context = new LoginContext("spnego-server", new CallbackHandler()
				{
					// Answers the login module's prompts with the configured user name and
					// decrypted password.
					public void handle(Callback[] callbacks)
					{
						for (Callback callback : callbacks)
						{
							if (callback instanceof NameCallback)
							{
								NameCallback nameCallback = (NameCallback) callback;
								nameCallback.setName(username);
							}
							else if (callback instanceof PasswordCallback)
							{
								PasswordCallback passCallback = (PasswordCallback) callback;
								passCallback.setPassword(fpassword.toCharArray());
							}
							else
							{
								log.fatal("Unsupported Callback: " + callback.getClass().getName());
							}
						}
					}
				});
				context.login();
	
				gssmanager = GSSManager.getInstance();
	
				// Created inside doAs so the credential is drawn from the logged-in subject;
				// ACCEPT_ONLY means it can only accept incoming contexts.
				servercred = Subject.doAs(context.getSubject(), new PrivilegedExceptionAction<GSSCredential>()
				{
					public GSSCredential run() throws GSSException
					{
						return gssmanager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, new Oid("1.3.6.1.5.5.2"), GSSCredential.ACCEPT_ONLY);
					}
				});
			} catch (LoginException e) {
				log.error("Kerberos Login Exception: "+e.getMessage());
				return;
			} catch (PrivilegedActionException e) {
				log.error("Kerberos Exception: "+e.getMessage());
				return;
			}
			kerberos = true;
		}
	}
	
	/*
	 * Encryption test functions
	 */

	public boolean isEncrypting()
	{
		return encrypting;
	}
	
	/**
	 * Both KMS fields blank means encryption is off; only one filled raises an alarm. encrypting
	 * becomes true only after RSAKeyManager initializes from the generated properties file.
	 */
	private void initKMS()
	{
		String address = getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_KMS);
		String password = getSettings(CALLS_SETTINGS).getTrimmedStringOrNull(CALLS_KMSPWD);
		if ( address == null && password == null )
			return;
		if ( address == null || password == null ) {
			Alarms.generateAlarm("alarms.sfi.needboth", 3, null, null);
			return;
		}
		try 
		{
			EncryptionUtil.decryptStrong("00000000000000000000000000000000");
		}
		catch (Exception e) 
		{
			Alarms.generateAlarm("alarms.sfi.needunlimited", 3, null, null);
			return;
		}
		File certFile = new File( new File(CSCMProperties.getWitnessHome(),"keystore"), "svr_cert_key.p12" );
		if ( ! certFile.exists() ) {
			Alarms.generateAlarm("alarms.sfi.certmissing", 3, null, null);
			return;
		}
		
		// Must write the configuration to a file for this SDK
		File propfile = null;
		try
		{
			// The SDK takes its settings from a file, so they go into a temporary file under the
			// home tmp directory, removed in the finally block whether or not initialization
			// succeeds.
			propfile = File.createTempFile("kmspro", null, new File(CSCMProperties.getWitnessHome(),"tmp"));
			Properties p = new Properties();
			p.setProperty("kms.sslPKCS12File", certFile.getAbsolutePath());
			p.setProperty("kms.address", address);
			p.setProperty("kms.port", "7443");
			p.setProperty("kms.cacheTimeToLive", "3600");
			File cacheFile = new File( new File(CSCMProperties.getWitnessHome(), "keystore"),"kmscache");
			p.setProperty("kms.cacheFile", cacheFile.getAbsolutePath());
			p.setProperty("kms.memoryCache", "true");
			p.setProperty("kms.debug", CSCMProperties.getInstance().getProperty("kms.debug", "false"));
			p.setProperty("kms.retries", "0");
			p.setProperty("kms.retryDelay", "1");
			p.setProperty("kms.sslConnectTimeout", "3");
			
			FileOutputStream out = new FileOutputStream(propfile);
			p.store(out, null);
			out.close();
			
			RSAKeyManager.initialize(propfile, password);
			encrypting = true;
		}
		catch ( Exception 	e )
		{
			Alarms.generateAlarm("alarms.sfi.initfailed", 3, e.getMessage(), null);
		}
		finally
		{
			if ( propfile != null ) 
				propfile.delete();
		}
	}
	
	/**
	 * Meant for periodic polling; a false status without an exception updates kmsstate but leaves
	 * the alarm as it was.
	 */
	public void checkKMS()
	{
		try {
			kmsstate =  RSAKeyManager.getInstance().getServerStatus();
			if ( kmsstate )
				Alarms.clearFiltered("alarms.sfi.linkstatus", "info.sfi.kmsup", null, null);
		} catch (SFIException e) {
			kmsstate = false;
			Alarms.addFiltered(1, "alarms.sfi.linkstatus", "alarms.sfi.kmsdown", e.getMessage(), null);
		}
	}
	
	public boolean getKMSState()
	{
		return kmsstate;
	}
	
	/**
	 * Persisted flag: once any distributed standby has been seen, checkActive keeps treating the
	 * system as distributed.
	 */
	public void setDistribStandbies() {
		((SettingBoolean)getInstance().getSettings(SystemBean.FLAGS_SETTINGS).get(SystemBean.DISTRIB_STANDBY_SEEN)).setValue(true, null);
	}
	
	public boolean getDistribStandbies() {
		return ((SettingBoolean)getInstance().getSettings(SystemBean.FLAGS_SETTINGS).get(SystemBean.DISTRIB_STANDBY_SEEN)).isSet();
	}
	
	/**
	 * Persisted flag read by isMainKnown when a primary decides whether to wait for its main
	 * standby at start-up.
	 */
	public void setMainStandby() {
		((SettingBoolean)getInstance().getSettings(SystemBean.FLAGS_SETTINGS).get(SystemBean.MAIN_STANDBY_SEEN)).setValue(true, null);
	}
	
	private boolean isMainKnown() {
		return ((SettingBoolean)getInstance().getSettings(SystemBean.FLAGS_SETTINGS).get(SystemBean.MAIN_STANDBY_SEEN)).isSet();
	}
	
}
