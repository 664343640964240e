package com.velvorix.cscm.admin;

import com.velvorix.cscm.Parameters;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.snmp.Node;
import com.velvorix.snmp.Response;
import com.velvorix.snmp.ScalarNode;
import com.velvorix.snmp.SimpleSubAgent;
import com.velvorix.snmp.TableNode;
import com.velvorix.snmp.TableSubAgent;
import com.velvorix.threads.QueuedJobThreadPool;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpSyntax;

/** List of system generated alarms. */
public class Alarms  {
	private static Logger log = Logger.getLogger(Alarms.class);
  /** unique record id, primary key */
  public static final String FIELD_ID = "alarmid";
  /** boolean manually acknowledged */
  public static final String FIELD_ACKED = "acknowledged";
  /** severity: one of the _LEVEL constants below */
  public static final String FIELD_SEVERITY = "severity";
  /** when the alarm was created */
  public static final String FIELD_TIMESTAMP = "occurred";
  /** I18N token */
  public static final String FIELD_BODY = "body";
  /** optional string param first position in message */
  public static final String FIELD_PARAM1 = "param1";
  /** optional string param second position in message */
  public static final String FIELD_PARAM2 = "param2";
  
  /** token strings, with info at position 0 */
  private final static String[] TOKENS = {"alarms.level.info","alarms.level.warning","alarms.level.minoralarm","alarms.level.majoralarm"};
  /** low level alarm, no action */
  public static final int INFO_LEVEL = 0;
  /** warning level alarm, remedial action required */
  public static final int WARNING_LEVEL = 1;
  /** might cause problems if not fixed */
  public static final int MINOR_LEVEL = 2;
  /** service affecting or catastrophic impact */
  public static final int MAJOR_LEVEL = 3;
  /** a filtered alarm isn't raised again if it was raised within this period of time.
   *  Units are milliseconds, so currently set for one day. */
  public static final long REPEATINTERVAL = 1000*60*60*24;
  
  // MIB OIDs
  public static SnmpObjectId CSALARMMAJOR = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.1.0");
  public static SnmpObjectId CSALARMMINOR = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.2.0");
  public static SnmpObjectId CSALARMWARN = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.3.0");
  public static SnmpObjectId CSALARMINFO = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.4.0");
  public static SnmpObjectId CSALARMTOTAL = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.5.0");
  public static SnmpObjectId CSALARMTABLE = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.1.6.6");
  
  /** Registers what alarms have recently been generated together with last-created date. Used to 
   suppress duplicates. */
  private final HashMap<String,Date> lastAdded = new HashMap<String,Date>();
  /** In-memory version of alarms. All alarms are loaded in the constructor, and then kept updated
   * here so the map accurately reflects what's in the database. Key is alarm ID, value the alarm
   * itself. Synchronized on since there can be simultaneous adds and deletes. */
  private final Map<Integer,Alarm> alarmMap = new LinkedHashMap<Integer,Alarm>();
  /** Last used alarm id. Incremented for each new alarm, which keeps an "id order" consistent with the 
      timestamps. Necessary because they can be generated in threads, so database is not yet
      updated even when next alarm is created. */
  private int lastAlarmId = -1;
  /** dedicated queue (thread pool really) for adding alarms to db */
  private QueuedJobThreadPool alarmqueue = new QueuedJobThreadPool("queue.name.alarms",1*60*1000);
  /** only one instance allowed */
  private static Alarms theInstance = null;
  /** may or may not be one of these */
  private AlarmListener listener = null;
  
  /** get descriptive string of alarm context in terms of how many are active and how many in queue */
  public static String getCounts() {
	  Alarms alarms = getInstance();
	  return "Alarms: Filters="+alarms.lastAdded.size()+" cached="+alarms.alarmMap.size()+" Queue="+alarms.alarmqueue.getJobsOnQueue();
  }
  
  /** Returns true if there is at least one unacknowledged alarm. */
  public static boolean isConditionRed() {
    boolean red = false;
    Map<Integer,Alarm> alarmsmap = getInstance().alarmMap;
    // Any cached alarm counts as red, since only unacknowledged ones stay in the map; this
    // includes INFO alarms added since startup.
    synchronized (alarmsmap) {
    	red = (alarmsmap.size()>0);
    }
    return red;
  }
  
  /** add alarm filtered by key string */
  public static void addFiltered(int severity, String key, String body, String param1, String param2) {
	  getInstance().addWithFilter(severity,key,body,param1,param2);
  }
  
  /** clear filtered alarm or unfiltered one that corresponds to remove key */
  public static void clearFiltered(String key, String msg, String param1, String param2) {
	  getInstance().clearFilteredAlarm(key,msg,param1,param2);
  }
  
  /** clear list of alarms beginning with string */
  public static void clearFiltersStarting(String keystart) {
	  getInstance().clearFiltersBeginning(keystart);
  }
  
  /** Get the select statement to get alarms to view. */
  public static String getQuery(boolean wantcleared) {
    // wantcleared selects acknowledged rows too; both forms leave the severity threshold as
    // parameter 1 for the caller to bind.
    return wantcleared ? "select * from alarms where severity>=?" : "select * from alarms where acknowledged=false and severity>=?";
  }
  
  /**
   * Lazily creates the single instance under the class lock. If the constructor throws, null is
   * returned and callers will hit a NullPointerException.
   */
  private static synchronized Alarms getInstance() {
	  try {
		  if (theInstance==null) {
			log.debug("creating alarms");
			theInstance = new Alarms();
    	}
	    return theInstance;
	  } catch (Exception e) {
		  log.fatal("exception creating alarms "+e.getMessage());
	  }
	  return null;
  }
  
  /** Get the token for this level. Token should exist in property file. */
  public static String LocalizedLevel(PageContext pageContext, int level)
  {
    // level must be 0 to 3 or the array index throws; TOKENS is indexed directly by the _LEVEL
    // constants.
    return SystemBean.getLocalized(pageContext,TOKENS[level]);
  }

  /** Get the message style to use, given this severity level. */
  public static String getFormatForLevel(long l) {
    // MINOR, MAJOR and any unknown level all fall through to the error style.
    switch ((int)l) {
      case INFO_LEVEL: return "info";
      case WARNING_LEVEL: return "warning";
    }
    return "errormessage";
  }
  
  /** Clear all the results found on the current list. */
  public static void clearAll() {
	getInstance().clearListWith("update alarms set acknowledged=true where acknowledged=false");
  }

  /** Clear the alarm. */
  public static void clearAlarm(int id) {
	getInstance().clear(id);
  }

  /** Convenience method for generating alarms when we don't have bean */
  public static void generateAlarm(String token, int severity,String param1,String param2) {
    try {
      // generateAlarm catches the NullPointerException raised when getInstance returns null, so a
      // failed startup drops the alarm silently.
      getInstance().add(severity,token,param1,param2);
    } catch (NullPointerException e) {
      // no alarm for this case
    }
  }
  
  // ****************** private SERVER only stuff ************************
  
  /**
   * Called once only to load a list of all the outstanding alarms.
   */
  private Alarms() {
	// initialize the next alarm id so doesn't collide - timestamps can collide since
	// alarms are created in separate threads
	QueryHelper qh = null;
	try
	{
	  qh = new CSCMQueryHelper();
  	  // Seeds lastAlarmId from the highest stored id so new ids never collide with existing rows;
  	  // an empty table or an SQL error starts it at 0.
  	  ResultSet rs = qh.executeQuery("select alarmid from alarms order by alarmid desc limit 1");
  	  if (rs.next()) lastAlarmId = rs.getInt(1);
  	  else lastAlarmId = 0;
  	}
  	catch (SQLException e)
	{
	  log.fatal("sql exception getting next alarm id: "+e.getMessage());
	  lastAlarmId = 0;
	}
    finally
  	{
      if (qh!=null) qh.close();
      qh = null;
    }
	
	try {
      qh = new CSCMQueryHelper();
      // Only unacknowledged alarms are cached, oldest first, which keeps the LinkedHashMap in
      // timestamp order for the table agent.
      qh.prepareStatement(getQuery(false)+" order by "+Alarms.FIELD_TIMESTAMP+" asc");
      // Parameter 1 is the minimum severity, so INFO level rows are left out of the in-memory map
      // at startup.
      qh.setInt(1,1); // warning level and above
      ResultSet rs = qh.executeQuery();
      while (rs.next()) {
    	int id = rs.getInt(FIELD_ID);
    	alarmMap.put(id,new Alarm(id,rs.getInt(FIELD_SEVERITY),rs.getTimestamp(FIELD_TIMESTAMP),rs.getString(FIELD_BODY),rs.getString(FIELD_PARAM1),rs.getString(FIELD_PARAM2)));
      }
	} catch (SQLException e) {
		e.printStackTrace();
	} finally {
	  if (qh!=null) qh.close();
	}
  }
  
  /** Clear the given alarm from memory and mark it acknowledged in the database. */
  private void clear(int id) {
	QueryHelper qh = null;
	// Memory is updated first and outside the database try, so the alarm disappears from views
	// even if the update fails.
	synchronized (alarmMap) {
	  alarmMap.remove(id);
	}
	try {
	  qh =  new CSCMQueryHelper();
  	  qh.prepareStatement("update alarms set acknowledged=true where alarmid=?");
      qh.setInt(1,id);
      qh.executeUpdate();
	} catch (SQLException e) {
	  log.error("SQLException error clearing alarm "+e.getMessage());
	} finally {
      if (qh!=null) qh.close();
    }
  }
  
  private void clearListWith(String sql) {
	QueryHelper qh = null;
	synchronized (alarmMap) {
  	  // Clears the whole cache regardless of the SQL passed, so callers must pass a statement that
  	  // acknowledges every cached alarm.
  	  alarmMap.clear();
	}
	try {
	  qh =  new CSCMQueryHelper();
  	  qh.prepareStatement(sql);
      qh.executeUpdate();
	} catch (SQLException e) {
	  e.printStackTrace();
	} finally {
      if (qh!=null) qh.close();
    }
  }
  
  /** add alarm only if above repeat interval limit */
  private void addWithFilter(int severity, String key, String body, String param1, String param2) {
	Date occurred = new Date();
	synchronized (lastAdded) {
	  Date lastin = lastAdded.get(key);
	  // A key raised within the last 24 hours (86,400,000 ms) is dropped; a first-time key, with
	  // no stored date, always passes.
	  if ((lastin!=null)&&((occurred.getTime()-lastin.getTime())<REPEATINTERVAL)) {
		// filtered out
		log.info("Filtered out alarm "+body+" ["+param1+"] ["+param2+"]");
		return;
	  }
	  // add and the filter update run under the lastAdded lock so two threads with the same key
	  // cannot both raise the alarm.
	  add(severity,body,param1,param2);
	  lastAdded.put(key,occurred);
	}
  }
  
  /**  clear list of filters beginning with this
  */
  private void clearFiltersBeginning(String keystart) {
	synchronized (lastAdded) {
	  ArrayList<String> removes = new ArrayList<String>();
	  for (String fullkey : lastAdded.keySet()) {
		// Matching keys are collected first and removed afterwards; removing during the keySet
		// loop would throw ConcurrentModificationException.
		if (fullkey.startsWith(keystart)) removes.add(fullkey);
	  }
	  for (String remove : removes) lastAdded.remove(remove);
	}
  }
  
  private void clearFilteredAlarm(String key, String msg, String param1, String param2) {
	synchronized (lastAdded) {
	  // An all-clear INFO alarm is raised only if the key was filtered, meaning an alarm was
	  // raised and not yet cleared, and msg is non-null.
	  Object obj = lastAdded.get(key);
	  if ((obj!=null)&&(msg!=null)) {
		// there was unfiltered alarm, so create an all-clear
		add(Alarms.INFO_LEVEL,msg,param1,param2);
	  }
	  lastAdded.remove(key);
	}
  }
  
  /** Create a new alarm and add it via queue. */
  public void add(final int severity,final String token,final String param1,final String param2) {
	switch (severity) {
	  case Alarms.WARNING_LEVEL: log.warn("Warning raised "+token+" ["+param1+"] ["+param2+"]"); break;
	  case Alarms.MINOR_LEVEL:
	  case Alarms.MAJOR_LEVEL:
		log.error("Alarm raised "+token+" ["+param1+"] ["+param2+"]");
		break;
	  default:
		log.debug("Event raised "+token+" ["+param1+"] ["+param2+"]");
		break;
	}
	
 	// Id and timestamp are assigned here, before queueing, so id order matches creation order even
 	// though inserts happen later on the queue thread.
 	final Alarm alarm;
	synchronized (alarmMap) {
	  alarm = new Alarm(++lastAlarmId,severity,new Date(),token,param1,param2);
	  alarmMap.put(alarm.getID(),alarm);
	}

	// Mail, the insert and the listener callback run on the single alarm queue, so callers never
	// block on the database or mail.
	alarmqueue.spawn("Alarms.add", new Runnable() {
      public void run() {
	    // if email list configured then send email now
	    Mailer.getInstance().sendAlarm(alarm);
    
	    QueryHelper qh = null;
	    try {
	      qh =  new CSCMQueryHelper();
  	      qh.prepareStatement("insert into alarms values (?,?,?,?,?,?,?,?)");
  	      qh.setInt(1,alarm.getID());
          qh.setTimestamp(2,new Timestamp(alarm.getDate().getTime()));
          qh.setInt(3,severity);
          qh.setInt(4,0); // not yet sent
          qh.setBoolean(5,false); // not yet acknowledged
          qh.setString(6,token);
          // Null params are stored as empty strings, while the cached Alarm keeps null; a reload
          // from the database returns "" instead of null.
          qh.setString(7,param1==null ? "" : param1);
          qh.setString(8,param2==null ? "" : param2);
          qh.executeUpdate();
          
  	    } catch (SQLException e) {
		  log.fatal("sql exception inserting alarm: "+e.getMessage());
        } finally {
          if (qh!=null) qh.close();
        }
        
        // inform listener if there is one
        if (listener!=null) listener.alarmCreated(alarm);
      }
    });
  }
  
  public static void addListener(AlarmListener al) {
	// Only one listener is kept; adding another replaces the previous one.
	getInstance().listener = al;
  }
  
  public static void removeListener(AlarmListener al) {
	Alarms alarms = getInstance();
	// Removes the listener only if it is the one registered, so a stale caller cannot unregister a
	// newer listener.
	if (alarms.listener==al) alarms.listener = null;
  }
  
  /** interface to be notified about alarms */
  public static interface AlarmListener {
	public void alarmCreated(Alarm alarm);
  }
  
  /** Agent for single alarms, not the table. This class is responsible for counting alarms and returning
   * the right value for the object they request. */
  public static class AlarmScalarSubAgent implements SimpleSubAgent {
	public void register(Node root) {
	  // create scalar nodes for each count
	  new ScalarNode(CSALARMMAJOR,this).addTo(root);
	  new ScalarNode(CSALARMMINOR,this).addTo(root);
	  new ScalarNode(CSALARMWARN,this).addTo(root);
	  new ScalarNode(CSALARMINFO,this).addTo(root);
	  new ScalarNode(CSALARMTOTAL,this).addTo(root);
	}
	public Response get(SnmpObjectId o) {
	  int type;
	  if (o.equals(CSALARMMAJOR)) type = MAJOR_LEVEL;
	  else if (o.equals(CSALARMMINOR)) type = MINOR_LEVEL;
	  else if (o.equals(CSALARMWARN)) type = WARNING_LEVEL;
	  else if (o.equals(CSALARMINFO)) type = INFO_LEVEL;
	  else if (o.equals(Alarms.CSALARMTOTAL)) type = -1;
	  else return null;
		  
	  Map<Integer,Alarm> map = Alarms.getInstance().alarmMap;
	  int count = 0;
	  synchronized (map) {
		// Counts from the cache, so INFO counts include only INFO alarms raised since startup;
		// type -1 counts every cached alarm.
		for (Integer ikey : map.keySet()) {
		  Alarm alarm = map.get(ikey);
		  if (((type<0)||(type==alarm.getAlarmlevel()))) count++;
		}
	  }
	  return new Response(o,new SnmpInt32(count));
	}
  }
  
  /** Agent for the whole table. It's responsible for populating it.
   *  <pre>
    genAlarmID "unique alarm id" ::= { alarmEntry 1 }
    genAlarmDateTime ::= { alarmEntry 2 }
    genAlarmSeverity "one of Alarms define constants" ::= { alarmEntry 3 }
    genAlarmDesc I18N'd string describing alarm, defined by body ::= { alarmEntry 4 }
    genAlarmBody raw I18N token, body ::= { alarmEntry 5 }
    genAlarmP1 param for alarm ::= { alarmEntry 6 }
    genAlarmP2 param for alarm ::= { alarmEntry 7 }
   *  </pre>
   */
  public static class AlarmTableSubAgent implements TableSubAgent {
	/**
	 * The row width is 15, though only the first 7 columns carry data; the rest are filled with
	 * one shared empty string.
	 */
	private int COLS = 15;
	
	public void register(Node root) {
	  // create table node with leaves beneath
	  new TableNode(CSALARMTABLE,this,COLS).addTo(root);
	}
	public ArrayList<SnmpSyntax[]> populate() {
	  ArrayList<SnmpSyntax[]> l = new ArrayList<SnmpSyntax[]>();
	  SimpleDateFormat df = new SimpleDateFormat(Parameters.DATE_TIME_FORMAT);
	  SnmpOctetString empty = new SnmpOctetString("".getBytes());
	  
	  Map<Integer,Alarm> map = Alarms.getInstance().alarmMap;
	  synchronized (map) {
	    for (int key : map.keySet()) {
	      Alarm alarm = map.get(key);
	      SnmpSyntax[] row = new SnmpSyntax[COLS];
	      String body = alarm.getBody();
		  String param1 = alarm.getParam1();
		  String param2 = alarm.getParam2();
		  // no request available here, so default language
		  ServletRequest req = null;
	      // A null request means the default language is used for the description column.
	      String english = SystemBean.getLocalized(req,body,param1,param2);
	      row[0] = new SnmpInt32(alarm.getID());
	      row[1] = new SnmpOctetString(df.format(alarm.getDate()).getBytes());
	      row[2] = new SnmpInt32(alarm.getAlarmlevel());
	      row[3] = new SnmpOctetString(english.getBytes());
	      row[4] = new SnmpOctetString(body.getBytes());
	      row[5] = (param1!=null) ? new SnmpOctetString(param1.getBytes()) : empty;
	      row[6] = (param2!=null) ? new SnmpOctetString(param2.getBytes()) : empty;
	      row[7] = empty;
	      row[8] = empty;
	      row[9] = empty;
	      row[10] = empty;
	      row[11] = empty;
	      row[12] = empty;
	      row[13] = empty;
	      row[14] = empty;
	      l.add(row);
	    }
	  }
	  return l;
	}
  }
}
