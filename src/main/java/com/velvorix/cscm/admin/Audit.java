package com.velvorix.cscm.admin;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 Lists of what admin activity can be audited, and methods to record it in the configuration history.
 */
public class Audit {

  /** logger */
  private static final Logger log = Logger.getLogger(Audit.class);
  
  /** order of these symbols must be identical to the labels list. */
  public static final String CFG_AUDITCODES = "adfrcmlnwxpzyb";
  
  /** Strings matching above constants, each turned into a token by prefixing "audit.event.". */
  public static final String[] AUDIT_LABELS = {
	"addrange",
	"delrange",
	"search",
	"replay",
	"config",
	"monitor",
	"login",
	"newuser",
	"removeuser",
    "loginattempt",
    "passwordchange",
    "license",
    "calldeleted",
    "portreset",
  };

  /** Called when a port is reset. */
  public static void logPortReset(String user, String port) {
	// Each audit code must be a character of CFG_AUDITCODES so getToken can map it to a label; "b"
	// is the last entry, portreset.
	new ConfigHistory(null,"b",user,port);
  }
  
  /** Called when a search has been completed.
   *  @param user the user who made the search
   *  @param sql passed query sql statement 
   */
  public static void logSearch(String user, String sql) {
    // Search is logged with code "f", which sits at index 2 of CFG_AUDITCODES and so maps to the
    // "search" label.
    new ConfigHistory(null,"f",user, sql);
  }

  /** Called when a call has been listened to or downloaded. */
  public static void logReplay(String user, String detail) {
    new ConfigHistory(null,"r",user, detail);
  }

  /** Called when config change has been made somewhere. */
  public static void logConfigChange(String user, String detail) {
    new ConfigHistory(null,"c",user, detail);
  }

  /** Called when a live call station has been monitored. */
  public static void logMonitor(String user, String station) {
    new ConfigHistory(null,"m",user, station);
  }

  /**
   * Called when a user has successfully logged in to the server.
   * @param user the user who has been successfully authenticated
   */
  public static void logLogin(String user) {
    new ConfigHistory(null,"l",user, null);
  }
  
  /**
   * Called when a login attempt has been made by user, successful or not
   * @param user the user who attempted to log in
   */
  public static void logLoginAttempt(String user) {
	new ConfigHistory(null,"x",user, null);
  }
  
  /**
   * Called when a call has been deleted
   * @param user
   * @param ucid of call deleted
   */
  public static void logCallDeletion(String user,long ucid) {
	new ConfigHistory(null,"y",user, Long.toString(ucid));
  }
  
  /**
   * Called when password change is made
   * @param user the user whose password was changed
   */
  public static void logPasswordChange(String user) {
	new ConfigHistory(null,"p",user, null);
  }
  
  /**
   * Called when a new license key has been entered
   * @param user the user who entered the key
   */
  public static void logLicense(String user,String key) {
	new ConfigHistory(null,"z",user, key);
  }
  
  /** called when new user added
   * @param user
   * @param desc
   */
  public static void logNewUser(String user, String desc) {
	new ConfigHistory(null,"n",user, desc);
  }
  
  /** called when user removed
   * @param user
   * @param olduser account id that has now been terminated
   */
  public static void logRemoveUser(String user, String olduser) {
	new ConfigHistory(null,"w",user, olduser);
  }
  
  /** properties to skip and generate warning alarm for */
  public static String[] OBSOLETE_PROPS = {
	"eware.siteserver",
	"eware.user",
	"eware.password",
	"replay.export.admin",
	"replay.export.all",
  };
  
  /** Write properties entries to configuration history so an audit can see what was set */
  public static void logProperties(Properties props) {
	// Keys that are not strings are only logged, never recorded in the history.
	for (Object key : props.keySet()) {
	  if (key instanceof String) {
		String propkey = (String)key;
		Object prop = props.get(propkey);
		// special check for obsolete properties
		boolean old = false;
		for (String obsprop : OBSOLETE_PROPS) {
		  if (propkey.equals(obsprop)) old = true;
		}
		// Obsolete keys raise a warning alarm and are left out of the configuration history; note
		// the history entry includes the value as set.
		if (old) {
		  log.warn("Property setting "+propkey+" is no longer set via properties file. ***** PLEASE REMOVE IT TO AVOID CONFUSION *****");
		  Alarms.generateAlarm("alarms.props.obsolete",Alarms.WARNING_LEVEL,propkey,null);
		  continue;
		}
		
		String entry = "Property setting "+propkey+"="+prop;
		log.info(entry);
		// A null user marks entries written by the system rather than by an admin.
		new ConfigHistory(null,"c",null,entry);
	  } else {
		log.warn("Property key not a string: "+key);
	  }
	}
  }
  
  /**
   * Given an audit code, returns the token used to create the label
   */
  public static String getToken(String type) {
	int pos = Audit.CFG_AUDITCODES.indexOf(type);
	// Unknown codes fall back to using the code itself as the token suffix, e.g. "q" gives
	// "audit.event.q".
	if ((pos>=0)&&(pos<Audit.AUDIT_LABELS.length)) return "audit.event."+Audit.AUDIT_LABELS[pos];
	return "audit.event."+type;
  }
}
