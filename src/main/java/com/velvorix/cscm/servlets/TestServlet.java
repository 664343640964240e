/*
 * Runs a test console for the recorder. It acts only when the parent AuthServlet declines a
 * command. Each request first drains any pending text from the two local test server sockets,
 * applies an optional log level, and runs one named test action. It then forwards to a JSP page
 * with request attributes. A test action either spreads copies of a test case across the
 * softphones of a port pool onto the shared static queue of test job threads, writes EQB or UNIFY
 * protocol commands to sockets accepted from the recorder, or fills the alarm, audit and
 * configuration history stores with sample entries. init must run first, because it creates every
 * queue thread and opens the server sockets, and the "accept" test must run before any command can
 * be sent.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.ConfigHistory;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.SocketHelper;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.tags.ErrTag;
import com.velvorix.cscm.test.CallTestCase;
import com.velvorix.cscm.test.HangupTestCase;
import com.velvorix.cscm.test.SimpleCallTestCase;
import com.velvorix.cscm.test.SoActiveTestCase;
import com.velvorix.cscm.test.SoConnectedTestCase;
import com.velvorix.cscm.test.SoSetupTestCase;
import com.velvorix.cscm.test.TestCase;
import com.velvorix.threads.TestJobThread;
import com.velvorix.utils.servlets.AuthServlet;
import com.velvorix.utils.session.SessionState;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *
 * Handle test requests.
 *
**/

public class TestServlet extends AuthServlet {

  // Maximum number of concurrent test threads to create
  public static final int MAX_TESTS = 120;

  // Logging
  static private Logger log = Logger.getLogger(TestServlet.class);

  // Port allocations, looked up when a test runs: the recorder exists only once the licence is valid
  static private PortPools pools() {
    // Looked up again on every test run, so each run uses whichever recorder the SystemBean holds
    // at that moment.
    return SystemBean.getInstance().getRecorder().getPortPools();
  }

  // Test job thread queue
  public static TestJobThread[] testqueue = new TestJobThread[MAX_TESTS];

  // Pages
  public static final String PAGE_EQB = "test_eqb";
  /**
   * These names become the page attribute and the forward target ../jsp/<name>.jsp. PAGE_EQB and
   * PAGE_UNIFY select the socket attributes, and any other page, PAGE_MAIN included, gets the
   * summary statistics.
   */
  public static final String PAGE_UNIFY = "test_unify";
  public static final String PAGE_MAIN = "test_main";
  public static final String PAGE_TESTSETTINGS = "test_settings";

  // Test EQB & UNIFY servers listen on these sockets
  private static int BASE_PORT = 1418;
  /**
   * Index into every per-socket array. Server socket i listens on BASE_PORT + i, so EQB uses port
   * 1418 and UNIFY uses 1419.
   */
  private static int EQB_SOCKET_INDEX = 0;
  private static int UNIFY_SOCKET_INDEX = 1;
  /**
   * Sizes every per-socket array and loop, so a further channel needs both a new index constant
   * and a larger count.
   */
  private static int NUM_SOCKS = 2;
  /**
   * Static, so the server sockets are shared by all instances and opened once by initsockets; an
   * entry stays null if its bind failed.
   */
  private static ServerSocket[] testserversockets = new ServerSocket[NUM_SOCKS];

  // Sample values used in generating alarms
  private static final String CALL     = "890001000000001";
  /**
   * Sample parameter strings for the alarms and infos tables and the audit calls in genAlarms;
   * each is passed on unchanged.
   */
  private static final String SOME     = "20";
  public  static final String CRS      = "setting.calls.crs";
  public  static final String EWARE    = "setting.calls.ewareserver";
  public  static final String IP       = "192.168.20.200";
  public  static final String XXX      = "[UNTRANSLATABLE]";
  public  static final String MSPATH   = "C:\\temp";
  public  static final String STN      = "12345";
  public  static final String STN2     = "7001";
  public  static final String UCID     = "00001543210987654321";
  /**
   * User name recorded against every audit and configuration history entry made by genAlarms.
   */
  public  static final String USER     = "Admin";
  
  // Alarm messages
  private static String[][] alarms = {
    { "alarms.binaryuui",          CALL,          null },
    { "alarms.callspath.invalid",  null,          null },
    { "alarms.cdb.blocked",        CRS,           SOME },
    { "alarms.cdb.exception",      CALL,          EWARE },
    { "alarms.cdb.parse",          CALL,          null },
    { "alarms.cdb.upload",         EWARE,         CALL },
    { "alarms.cmapi.down",         XXX,           IP },
    { "alarms.cmapi.up",           IP,            null },
    { "alarms.csipo.badpath",      MSPATH,        null },
    { "alarms.csipo.deleting",     IP,            null },
    { "alarms.csipo.novmpropath",  null,          null },
    { "alarms.csipo.timed",        IP,            SOME },
    { "alarms.dapi.aesvcsconfig",  IP,            null },
    { "alarms.database.cannotinsert", CALL,       null },
    { "alarms.eware.diskload",     XXX,           null },
    { "alarms.eware.linkdown",     XXX,           null },
    { "alarms.eware.tar",          XXX,           null },
    { "alarms.file.deletefailed",  "890001000000001.xml", XXX },
    { "alarms.file.wavwritefail",  CALL,          XXX },
    { "alarms.file.compressfailed",CALL,          XXX },
    { "alarms.file.xmlwritefail",  CALL,          XXX },
    { "alarms.file.notindb",       SOME,          CALL },
    { "alarms.jtapi.backingoff",   null,          null },
    { "alarms.jtapi.backlogcleared", null,        null },
    { "alarms.jtapi.backlogged",   null,          null },
    { "alarms.jtapi.conffailed",   XXX,           null },
    { "alarms.jtapi.configchanged",null,          null },
    { "alarms.jtapi.csta44",       STN,           null },
    { "alarms.jtapi.dupskill",     STN,           null },
    { "alarms.jtapi.dupvdn",       STN,           null },
    { "alarms.jtapi.error",        IP,            XXX },
    { "alarms.jtapi.heartbeatfailed", null,       null },
    { "alarms.jtapi.invalidparams",XXX,           null },
    { "alarms.jtapi.invalidskill", STN,           null },
    { "alarms.jtapi.invalidvdn",   STN,           null },
    { "alarms.jtapi.notaskill",    null,          null },
    { "alarms.jtapi.observationended", null,      null },
    { "alarms.jtapi.observer",     STN,           XXX },
    { "alarms.jtapi.outofservice", null,          null },
    { "alarms.jtapi.overflow",     null,          null },
    { "alarms.jtapi.portsavailable", SOME,        null },
    { "alarms.jtapi.portslow",     SOME,          null },
    { "alarms.jtapi.shutdown",     null,          null },
    { "alarms.jtapi.takingover",   null,          null },
    { "alarms.monitor.codecwrong", null,          null },
    { "alarms.props.obsolete",     XXX,           null },
    { "alarms.queue.copy",         "890001000000001.wav", XXX },
    { "alarms.queue.filenotfound", "890001000000001.wav", null },
    { "alarms.queue.slowjob",      "queue.name.register", SOME },
    { "alarms.queue.tooslow",      "queue.name.callevents", SOME },
    { "alarms.replayapi.redirect", IP,            null },
    { "alarms.rtp.packetloss",     IP,            null },
    { "alarms.rtp.nopackets",      IP,            null },
    { "alarms.rtp.badpacket",      IP,            null },
    { "alarms.sfi.needboth",       null,          null },
    { "alarms.sfi.certmissing",    null,          null },
    { "alarms.sfi.initfailed",     XXX,           null },
    { "alarms.sfi.kmsdown",        XXX,           null },
    { "alarms.sfi.needunlimited",  null,          null },
    { "alarms.softphone.buttonlookup",STN,        XXX },
    { "alarms.softphone.buttonmissing",STN,       SOME },
    { "alarms.softphone.callstopped", STN,        null },
    { "alarms.softphone.hookswitch", STN,         XXX },
    { "alarms.softphone.invalidtarget",STN,       STN2 },
    { "alarms.softphone.notarget", STN,           null },
    { "alarms.softphone.nullpointer",STN,         XXX },
    { "alarms.softphone.outofservice",STN,        null },
    { "alarms.softphone.ownerreg", STN,           XXX },
    { "alarms.softphone.processfailed", "890001000000001.wav", XXX },
    { "alarms.softphone.recordtimeout",STN,       null },
    { "alarms.softphone.registrationfailed",STN,  XXX },
    { "alarms.softphone.rtpthread",STN,           XXX },
    { "alarms.softphone.shortpacket",STN,         null },
    { "alarms.softphone.sodropped", STN,          XXX },
    { "alarms.softphone.sofailed", STN,           null },
    { "alarms.softphone.sodenied", STN,           STN2 },
    { "alarms.softphone.sotimeout", STN,          STN2 },
    { "alarms.softphone.timedout", STN,           XXX },
    { "alarm.softphone.brokenflutter", STN,        SOME },
    { "alarms.softphone.unregistered",STN,        XXX },
    { "alarms.softphone.userreset",STN,           XXX },
    { "alarms.unify.ioexception",  CALL,          XXX },
    { "alarms.unify.parseexception",CALL,         XXX },
    { "alarms.unify.parseerror",   XXX,           null },
    { "alarms.url.badport",        "recmode.stnbulk.short", SOME },
    { "alarms.url.general",        "link.type.standby", XXX },
    { "alarms.url.nourl",          "recmode.unify.short", null },
    { "alarms.url.socket",         "link.type.eqb", XXX },
    { "alarms.url.unknownhost",    IP,            "link.type.unify" },
    { "alarms.vacuum",             SOME,          null },
    { "alarms.clan.blacklisted",   IP,            null },
    { "alarms.clan.recovered",     IP,            null },
    { "alarms.disk.full",          "/var",        null },
    { "alarms.disk.nearlyfull",    "C:",          SOME },
    { "alarms.primary.linkerr",    IP,            XXX },
    { "alarms.master.linkerr",     IP,            XXX },
    { "alarms.primary.serversocket",SOME,         XXX },
    { "alarms.master.serversocket",SOME,          XXX },
    { "alarms.primary.timeout",    XXX,           IP },
    { "alarms.master.timeout",     XXX,           IP },
    { "alarms.notviable",          null,          null },
    { "alarms.standby.goingactive",null,          null },
    { "alarms.properties.notanumber", XXX,        "[DONOTTRANSLATE]" },
    { "alarms.standby.invalidstns","recmode.quality.short", XXX },
    { "alarms.standby.notviable",  null,          null },
    { "alarms.standby.primarynotok",null,         null },
    { "alarms.vdn.invalid",        STN,           XXX },
    // Standard Errors
    { "err.alphas.invalidchar",    null,          null },
    { "err.alphas.toolong",        null,          null },
    { "err.archive.baddisk",       null,          null },
    { "err.archive.error",         XXX,           "890001000000001.tar" },
    { "err.archive.nodisk",        null,          null },
    { "err.archive.wrongdisk",     SOME,          "21" },
    { "err.archive.badhours",      XXX,           null },
    { "err.cmapi.notconfigured",   null,          null },
    { "err.cscmstatetag.exception",null,          null },
    { "err.database.purge",        XXX,           null },
    { "err.delete.nothingselected",null,          null },
    { "err.eqb.1000",              SOME,          "10" },
    { "err.eqb.1001",              SOME,          "10" },
    { "err.eqb.1002",              SOME,          XXX },
    { "err.eqb.1003",              MSPATH,        null },
    { "err.eqb.1004",              MSPATH,        null },
    { "err.eqb.1005",              SOME,          "890001000000001.wav" },
    { "err.eqb.1006",              SOME,          XXX },
    { "err.eqb.1007",              SOME,          null },
    { "err.eqb.1008",              null,          null },
    { "err.eqb.1009",              SOME,          "890001000000001.wav" },
    { "err.entry.positiveint",     null,          null },
    { "err.license.alreadylicensed",  null,       null },
    { "err.license.alreadytimed",  null,          null },
    { "err.license.clocksetback",  null,          null },
    { "err.license.create",        null,          null },
    { "err.license.expired",       null,          null },
    { "err.license.invalid",       null,          null },
    { "err.license.needed",        null,          null },
    { "err.license.set",           null,          null },
    { "err.license.tampered",      null,          null },
    { "err.license.willexpire",    null,          null },
    { "err.license.wrongcomputer", null,          null },
    { "err.license.wrongmac",      null,          null },
    { "err.license.wrongserialnumber", null,      null },
    { "err.mail.invalidaddress",   XXX,           null },
    { "err.mail.send",             null,          null },
    { "err.mail.authentication",   null,          null },
    { "err.maxusagetag.exception", null,          null },
    { "err.portpooltotaltag.exception",null,      null },
    { "err.settingstag.exception", null,          null },
    { "err.settingstag.invalid",   null,          null },
    { "err.settingtag.exception",  null,          null },
    { "err.settingtag.invalidfield", null,        null },
    { "err.stnpooltag.exception",  null,          null },
    { "err.stnpooltag.invalid",    null,          null },
    { "err.stnrange.alreadyassigned",null,        null },
    { "err.stnrange.beingrecorded",null,          null },
    { "err.stnrange.cannotdelete", null,          null },
    { "err.stnrange.cannotrecordcs", null,        null },
    { "err.stnrange.chancountexceeded", null,     null },
    { "err.stnrange.exceedslicensed", null,       null },
    { "err.stnrange.inconsistentlength", null,    null },
    { "err.stnrange.notassignedonswitch",null,    null },
    { "err.stnrange.notenoughonswitch", null,     null },
    { "err.stnrange.overlaps",     null,          null },
    { "err.stnrange.someassigned", null,          null },
    { "err.stnrange.toolarge",     null,          null },
    { "err.stnrange.toplessthanbase", null,       null },
    { "err.stnrange.wouldnotbeenough",null,       null },
    { "err.system.restart",        null,          null },
    { "err.system.shutdown",       null,          null },
    { "err.tags.misc",             null,          null },
    { "err.tags.license",          null,          null },
    { "err.tokentag.exception",    null,          null },
    { "err.tokentag.invalid",      null,          null },
    { "err.tokentag.invalidfield", null,          null },
    { "err.tokentag.outsideiterator", null,       null },
    { "err.user.doesnotexist",     null,          null },
    { "err.user.duplicate",        null,          null },
    { "err.user.invalid",          null,          null },
    { "err.user.invalidchars",     null,          null },
    { "err.user.invalidlocalsetting", null,       null },
    { "err.user.invalidstnlist",   null,          null },
    { "err.user.lastadmin",        null,          null },
    { "err.user.noname",           null,          null },
    { "err.stnrange.duplicate",    null,          null },
    { "err.confighistory.recordsdeleted", null,   null },
    { "err.confighistory.tampered",null,          null },
    // Port failure messages
    { "eqconnect.reason.connecttimeout",   IP,    null },
    { "eqconnect.reason.inactivitytimeout",IP,    null },
    { "eqconnect.reason.ioexception",      IP,    XXX },
    { "link.master.linkerr",      IP,             XXX },
    { "link.primary.linkerr",     IP,             XXX },
    { "standby.reason.connecttimeout", IP,        null },
    { "standby.reason.timeout",    null,          null },
    { "standby.reason.inactivity", IP,            null },
    { "standby.reason.noactivity", null,          null },
    { "standby.reason.reconnecttimeout",IP,       null },
  };

  /**
   * Each row here and in alarms is a message key followed by two parameters, with null where a
   * parameter is unused. genAlarms raises alarms rows at levels that rotate 3, 2, 1 by row
   * position, so reordering that table changes each row's level; every infos row is raised at
   * level 0.
   */
  private static String[][] infos = {
    { "alarms.cdb.unblocked",     CRS,            SOME },
    { "alarms.eware.linkup",      null,           null },
    { "alarms.jtapi.providerok",  IP,             null },
    { "alarms.logpurge",          SOME,           SOME },
    { "alarms.softphone.inservice",STN,            null },
    { "alarms.softphone.soachieved",STN,           STN2 },
    { "alarms.url.linkup",        "link.type.primary", IP },
    { "eqconnect.reason.linkok",  IP,              null },
    { "info.standby.goingstandby",null,           null },
    { "info.standby.primaryok",   null,           null },
    { "info.standby.viable",      null,           null },
    { "info.archive.errorcleared",null,           null },
    { "info.archive.rightdisk",   null,           null },
    { "info.archive.ewareok",     null,           null },
    { "info.csipo.licensed",      IP,             null },
    { "info.csipo.vmpropathfound",MSPATH,         null },
    { "info.goingactive",         null,           null },
    { "info.mail.sent",           null,           null },
    { "info.queue.copy",          MSPATH,         null },
    { "info.replayapi.notincallsdb",null,         null },
    { "info.replayapi.notonarchive", null,        null },
    { "info.replayapi.notondisk",  null,          null },
    { "info.sfi.kmsup",           null,           null },
  };

  // Socket programming member variables
  private Socket socket[] = new Socket[NUM_SOCKS];
  /**
   * Per-connection reader, writer and received text, indexed like testserversockets. accept fills
   * socket, input and output, while initsockets creates each rcvd buffer.
   */
  private InputStreamReader input[] = new InputStreamReader[NUM_SOCKS];
  private OutputStreamWriter output[] = new OutputStreamWriter[NUM_SOCKS];
  /**
   * Holds all text read so far on a channel, with each escape terminator replaced by <br> for
   * display. accept and the reseteqb and resetunify commands empty it.
   */
  private StringBuffer rcvd[] = new StringBuffer[NUM_SOCKS];
  /**
   * Set by runTests when a pool has no phones and handed to ErrTag just before the forward; it is
   * cleared at the start of each command.
   */
  private String errmsg;

  /**
    *
    * Initialise - Create a test job thread for each slot in the queue and
    * open the test server sockets
    *
    * @throws ServletException
   **/

  public void init() throws ServletException {
    // Parent initialisation runs before any test thread or socket is created.
    super.init();
    // Every slot gets a thread now, so runTests, the reset command and the statistics loop can
    // index any slot from 0 to MAX_TESTS-1 without a null check.
    for (int i=0 ; i<MAX_TESTS; i++) {
      testqueue[i] = new TestJobThread();
    }
    // A bind failure here is only logged, so the servlet still starts with that channel unusable.
    initsockets();
  }

  /**
   *
   * Overrides the parent doCommand method to parse the incoming request and
   * handle the test command.
   *
   * @param command The command passed to the parent
   * @param request The HttpServerRequest containing session information and any
   *   command specific parameters
   * @param response The HttpServerResponse that will be updated with command
   *   output and sent back to the browser
   * @param ss The SessionState used to authenticate the user
   *
   **/
  protected boolean doCommand(String command,
                              HttpServletRequest request,
                              HttpServletResponse response,
                              SessionState ss)
    throws ServletException, IOException {

    // The parent gets the command first; this block runs only when the parent reports it
    // unhandled, and the method returns true either way.
    if (!super.doCommand(command, request, response, ss)) {

      // Any exception from parameter parsing, the tests or the forward lands in the catch below,
      // which shows the general error page instead.
      try {

        // Clear any exceptions
        errmsg = null;
        // Clears the error left on the request so a stale message is not shown with this page.
        ErrTag.clearError(request);

        // Check for a message from the eqb or unify servers and append to the
        // appropriate string buffer
        for (int i=0; i<NUM_SOCKS; i++) {
          // Polls only channels that accept has connected and that are still open; the others are
          // skipped quietly.
          if ((input[i]!=null) && (socket[i]!=null) && (!socket[i].isClosed())) {
            // accept set a 100 ms read timeout, so each poll delays the request by at most that
            // long per channel when nothing is waiting.
            try {

              // At most 8192 characters are taken per request; anything beyond that stays in the
              // stream for the next request.
              char[] inbuff = new char[8192];
              // read returns -1 at end of stream, so the nchars > 0 test skips appending for both
              // a closed peer and an empty read.
              int nchars = input[i].read(inbuff);
              if (nchars > 0) {
                rcvd[i].append(inbuff, 0, nchars);
                int escpos;
                while ((escpos=rcvd[i].indexOf("\u001b")) != -1) {
                  log.debug("escpos = " + escpos);
                  rcvd[i].replace(escpos, escpos+1, "<br>");
                }
              }
            }
            catch (SocketTimeoutException e) {
              // Read timed out - do nothing and carry on - it was a quick read anyway
            }
          }
        }

        // See if we have been given a new "log" parameter
        String loglevel = request.getParameter("log");
        // Applied before the test runs, so a single request can both change the level and run a
        // test logged at the new level.
        if (loglevel != null) {
          SystemBean.getInstance().setLogLevel(loglevel);
        }

        // See if this is a "test" request
        String test = request.getParameter("test");

        // Read the test parameters
        String target = request.getParameter("target");
        String maxwait = request.getParameter("timeout");
        // Timeout defaults to 0.0 when absent; a non-numeric value throws NumberFormatException
        // and the error page is shown.
        double timeout = (maxwait==null)? 0.0 :
        	             Double.parseDouble(maxwait);
        String iterations = request.getParameter("iterations");
        // Iterations default to 1; a non-integer value throws and the error page is shown.
        int count = (iterations==null)? 1 :
        	        Integer.parseInt(iterations);

        // Determine which page to redirect to following the test command
        String next = request.getParameter("page");
        // next is never null after this, so the length check and name comparisons below are safe.
        if (next == null) next = PAGE_MAIN;

        // Execute test
        if (test != null) {
          // Test names match case-insensitively. An unknown name runs nothing but still forwards
          // to the chosen page.
          if (test.equalsIgnoreCase("sosetup")) {
            sosetup(count, timeout, target);
          }
          else if (test.equalsIgnoreCase("eqbusage")) {
              // target is used both as a number and for its length, so "7001" passes 7001 and 4; a
              // null or non-numeric target throws and the error page is shown.
              StnRange tmp = new StnRange();
              tmp.init(null, Integer.parseInt(target), 1L, null, target.length());
              ConfigHistory.QualityMonitoring(tmp);
          }
          else if (test.equalsIgnoreCase("soconnected")) {
            soconnected(count, timeout, target);
          }
          else if (test.equalsIgnoreCase("soactive")) {
            soactive(count, timeout, target);
          }
          
          else if (test.equalsIgnoreCase("call")) {
            call(count, timeout, target);
          }
          else if (test.equalsIgnoreCase("hangup")) {
            hangup(count, timeout, target);
          }
          else if (test.equalsIgnoreCase("simplecall")) {
            simpleCall(count, timeout, target);
          }
          else if (test.equalsIgnoreCase("accept")) {
            accept();
          }
          else if (test.equalsIgnoreCase("tcpsend")) {
            // tcpsend always uses the EQB channel; the count repeats the same string that many
            // times.
            tcpsend(EQB_SOCKET_INDEX, count, target);
          }
          else if (test.equalsIgnoreCase("eqbpage")) {
            // These commands only choose the page; the page branch below then supplies that
            // channel's port and received text.
            next = PAGE_EQB;
          }
          else if (test.equalsIgnoreCase("unifypage")) {
            next = PAGE_UNIFY;
          }
          else if (test.equalsIgnoreCase("eqb")) {
            eqbsend(request);
          }
          else if (test.equalsIgnoreCase("unify")) {
            unifysend(request);
          }
          else if (test.equalsIgnoreCase("reseteqb")) {
        	  // Empties the displayed history for one channel without touching the connection.
        	  rcvd[EQB_SOCKET_INDEX].setLength(0);
          }
          else if (test.equalsIgnoreCase("resetunify")) {
        	  rcvd[UNIFY_SOCKET_INDEX].setLength(0);
          }
          else if (test.equalsIgnoreCase("reset")) {
            // Clears the counters in every slot, so the next summary starts from zero.
            for (int i=0; i<MAX_TESTS; i++) {
              testqueue[i].clearCounts();
            }
          }
          else if (test.equalsIgnoreCase("allsettings")) {
            next = PAGE_TESTSETTINGS;
            
          }else if (test.equalsIgnoreCase("genalarms")){
              // Clears all alarms, then refills the alarm, audit and configuration history stores
              // with the samples.
              genAlarms();
          }
        }

        // The next page to load
        if (next.length() >0) {
          if (next.equalsIgnoreCase(PAGE_EQB)) {
            // Port and received text for the EQB page. If the server socket was never bound, this
            // call throws and the error page is shown.
            request.setAttribute("port", Integer.toString(testserversockets[EQB_SOCKET_INDEX].getLocalPort()));
            request.setAttribute("incoming", rcvd[EQB_SOCKET_INDEX].toString());
          }
          else if (next.equalsIgnoreCase(PAGE_UNIFY)) {
              // Same attributes for the UNIFY page, taken from the UNIFY index.
              request.setAttribute("port", Integer.toString(testserversockets[UNIFY_SOCKET_INDEX].getLocalPort()));
              request.setAttribute("incoming", rcvd[UNIFY_SOCKET_INDEX].toString());
            }
          // Create summary data for the detailed statistics to be displayed on the jsp page
          else {
            // Aggregates the counters of all MAX_TESTS slots, idle ones included, since those
            // contribute zeros.
            int done = 0;
            int passed = 0;
            double sumT = 0.0;
            double sumTsquared = 0.0;
            long longest = 0;
            for (int i=0 ; i<MAX_TESTS ; i++) {
              done += testqueue[i].getTestsDone();
              passed += testqueue[i].getTestsPassed();
              sumT += testqueue[i].getSumT();
              sumTsquared += testqueue[i].getSumTsquared();
              if (testqueue[i].getLongestRun() > longest) {
                longest = testqueue[i].getLongestRun();
              }
            }
            request.setAttribute("testsdone", done);
            request.setAttribute("passes", passed);
            // Pass rate is a fraction from 0 to 1, so 45 passes out of 50 runs gives 0.9; with no
            // runs it is 0.0, which avoids dividing by zero.
            request.setAttribute("passrate", (done > 0)? ((double) passed) / done : 0.0);
            // Mean run time is the summed times divided by the number of runs done, or 0.0 when
            // nothing has run.
            request.setAttribute("avg", (done > 0)? sumT / done : 0.0);
            double stddev;
            if (done > 1) {
              // Sample standard deviation from the running sums. For run times 2 and 4, sumT = 6
              // and sumTsquared = 20, giving (20 - 36/2)/1 = 2, so stddev is about 1.414.
              stddev = Math.sqrt((sumTsquared - (sumT * sumT / done)) / (done -1));
            }
            else {
              // With fewer than two runs there is no spread to measure, and the formula would
              // divide by zero.
              stddev = 0.0;
            }
            request.setAttribute("stddev", stddev);
            // The largest single run reported by any slot.
            request.setAttribute("slowest", longest);
          }
          // The page name is checked only now, after the test has already run, so a rejected name
          // still runs its test but shows the error page.
          if (!isJspPage(next)) {
            throw new IllegalArgumentException("Invalid page requested");
          }
          request.setAttribute("page", next);
          // "test_main" becomes "../jsp/test_main.jsp"; a name already containing ".jsp" is used
          // unchanged.
          String url = "../jsp/"+next;
          if (url.indexOf(".jsp")==-1) {
            url += ".jsp";
          }

          // Stop proxies or browsers from caching our replies:
          response.setHeader("Cache-Control", "no-cache");
          response.setHeader("Cache-Control", "no-store");

          // Go to the next jsp page
          ErrTag.setError(request, errmsg);
          // Forwards rather than redirects, so the attributes set above reach the JSP.
          request.getRequestDispatcher(url).forward(request, response);
        }
      }
      catch (Exception e) {
        // Only the message is logged, not the stack trace.
        log.error(e.getMessage());
        ErrTag.setError(request, e.getMessage());
        // The error page receives the exception message through ErrTag and its own name as the
        // page attribute.
        request.setAttribute("page", "err_general");
        RequestDispatcher dispatcher =
          request.getRequestDispatcher("../jsp/err_general.jsp");
        dispatcher.forward(request, response);
      }
    }

    // Return value indicates whether the command was handled or not
    return true;
  }

  /**
   * Check that the given page name resolves to a location within the jsp folder.
   *
   * @param page The requested page name
   * @return true if the page lies within the jsp folder
   */

  private static boolean isJspPage(String page) {
    // Backslashes are rejected outright because URI normalisation only treats forward slashes as
    // separators.
    if (page.indexOf('\\') != -1) {
      return false;
    }
    try {
      // The multi-argument URI constructor quotes illegal characters, and normalize removes "."
      // and ".." segments. "test_main" stays "/jsp/test_main" and passes, while "../web.xml"
      // collapses to "/web.xml" and fails the prefix test.
      String path = new URI(null, null, "/jsp/" + page, null).normalize().getPath();
      return path != null && path.startsWith("/jsp/");
    }
    catch (URISyntaxException e) {
      // A name that cannot form a URI path is treated as outside the folder.
      return false;
    }
  }

  /**
   *
   * Test quality recording starting as given number of times concurrently
   *
   * @param iterations The number of repetitions
   * @param timeout The length of time to wait for the start tone
   * @param target The target to be observed
   *
   **/

  private void sosetup(int iterations, double timeout, String target) {

    // Uses the "quality" pool. If the pool lookup returns null, the next call throws and the error
    // page is shown.
    PortMode pm = pools().get("quality");
    SoSetupTestCase testcase = new SoSetupTestCase();
    testcase.setTarget(target);
    testcase.setTimeout(timeout);
    // The template carries target and timeout; runTests makes one copy per phone slot.
    runTests(iterations, pm.getSoftphones(), testcase);
  }

  /**
   * Cause a testcase to be run as told using the phones as given for the given
   * number of iterations.
   *
   * @param iterations The number of instances of the test case to run
   * @param spb The phones to use (round robin)
   * @param testcase a template test case  
   */
  
  private void runTests(int iterations, SoftPhoneBank spb, TestCase testcase) {
	  // With no phones, nothing is spawned, and the message reaches the page through errmsg.
	  if (spb.size() == 0) {
	      errmsg = "No phones allocated to this recording mode.";
	      return;
	    }
	    // Concurrency equals the number of phones: phone q always runs on queue slot q.
	    int nconcurrent = spb.size();
	    // nextras is iterations modulo phones. For 7 iterations on 3 phones, each slot runs 2 and
	    // nextras is 1, so slot 0 runs 3, for 7 in total.
	    int nextras = (iterations - nconcurrent * (iterations / nconcurrent));
	    for (int q=0; q<nconcurrent; q++) {
	      int nconsecutive = iterations / nconcurrent;
	      if (q < nextras) {
	        nconsecutive++;
	      }
	      // Slots given zero runs are skipped. For 2 iterations on 3 phones, slots 0 and 1 run
	      // once each and slot 2 gets nothing.
	      if (nconsecutive > 0) {
	        try {
	          @SuppressWarnings("unchecked")
			Class thisclass = testcase.getClass();
	          // Each slot gets its own instance of the template's class, created through its
	          // no-argument constructor, so concurrent threads hold separate test case objects.
	          Object obj = thisclass.newInstance();
	          TestCase thistestcase = (TestCase) obj;
	          // The copy is initialised from the template and told its slot index before it gets
	          // its phone and queue.
	          thistestcase.follow(testcase, q);
	          thistestcase.setSp(spb.getSoftPhone(q));
	          thistestcase.setQueue(q);
	          // The slot's thread runs the copy nconsecutive times in a row.
	          testqueue[q].spawn("Test", nconsecutive, thistestcase);
	        }
	        catch (Exception e) {
	          // A failure for one slot is printed and the loop carries on with the remaining
	          // slots.
	          e.printStackTrace();
	        }
	      }
	    }
  }

  /**
   *
   * Test quality recording starting as given number of times concurrently
   *
   * @param iterations The number of repetitions
   * @param timeout The length of time to wait for the start tone
   * @param target The target monitored
   *
   **/

  private void soconnected(int iterations, double timeout, String target) {

    // Same pattern as sosetup on the "quality" pool, with a SoConnectedTestCase template.
    PortMode pm = pools().get("quality");
    SoConnectedTestCase testcase = new SoConnectedTestCase();
    testcase.setTarget(target);
    testcase.setTimeout(timeout);
    runTests(iterations, pm.getSoftphones(), testcase);
  }
  
  /**
   * Runs a SoActiveTestCase template across the "quality" pool phones, set up the same way as
   * sosetup and soconnected.
   */
  private void soactive(int iterations, double timeout, String target) {

	    PortMode pm = pools().get("quality");
	    SoActiveTestCase testcase = new SoActiveTestCase();
	    testcase.setTarget(target);
	    testcase.setTimeout(timeout);
	    runTests(iterations, pm.getSoftphones(), testcase);
  }

  /**
   *
   * Test call replay working as given number of times concurrently, spread
   * across the replay phones
   *
   * @param iterations The number of repetitions
   * @param timeout The length of time to wait for the start tone
   * @param target The target to dial
   *
   **/


  private void call(int iterations, double timeout, String target) {

    // Uses the "replay" pool instead of "quality"; the target here is the number dialled.
    PortMode pm = pools().get("replay");
    CallTestCase testcase = new CallTestCase();
    testcase.setTarget(target);
    testcase.setTimeout(timeout);
    runTests(iterations, pm.getSoftphones(), testcase);
  }

  /**
   *
   * Test replay hangup working as given number of times concurrently
   *
   * @param iterations The number of repetitions
   * @param timeout The length of time to wait for the start tone
   * @param target The target passed to the test case
   *
   **/


  private void hangup(int iterations, double timeout, String target) {

    // Also uses the "replay" pool, with a HangupTestCase template.
    PortMode pm = pools().get("replay");
    HangupTestCase testcase = new HangupTestCase();
    testcase.setTarget(target);
    testcase.setTimeout(timeout);
    runTests(iterations, pm.getSoftphones(), testcase);
  }

  /**
   *
   * Test call replay working as given number of times concurrently, spread
   * across the replay phones
   *
   * @param iterations The number of repetitions
   * @param timeout The length of time to wait for the start tone
   * @param target The target to dial
   *
   **/


  private void simpleCall(int iterations, double timeout, String target) {

    // Same as call, but with a SimpleCallTestCase template on the "replay" pool.
    PortMode pm = pools().get("replay");
    SimpleCallTestCase testcase = new SimpleCallTestCase();
    testcase.setTarget(target);
    testcase.setTimeout(timeout);
    runTests(iterations, pm.getSoftphones(), testcase);
  }

  /**
   *
   * Test sending a string down the given test socket
   *
   * @param channel The socket index to send on
   * @param iterations The number of repetitions
   * @param target The string to send
   *
   **/


  private void tcpsend(final int channel, int iterations, final String target) {

    // Always runs on queue slot 0, the same thread that runTests uses for its first phone.
    testqueue[0].spawn("tcpsend", iterations, new Runnable() {
      public void run() {
        // The check is repeated on every iteration, so sends are skipped while the channel has no
        // socket.
        if (socket[channel]!=null && socket[channel].isConnected()) {
          sendCmd(channel, target);
        }
      }
    });
  }

  /**
   *
   * Allow the recorder to connect to the test EQB or UNIFY servers
   *
   **/

  private void accept() {

    // Each server socket waits up to the 100 ms set in initsockets. A timeout is an IOException,
    // so that channel is logged and left as it was, and the loop moves on to the next channel.
    for (int i=0; i<NUM_SOCKS; i++) {
      try {
        socket[i] = testserversockets[i].accept();
        socket[i].setTcpNoDelay(true);
        socket[i].setKeepAlive(true);
        // The 100 ms read timeout keeps the poll at the top of doCommand short.
        socket[i].setSoTimeout(100);
        // Both directions use UTF-8, so sent commands and polled text are decoded the same way.
        input[i] = new InputStreamReader(socket[i].getInputStream(), "UTF-8");
        output[i] = new OutputStreamWriter(socket[i].getOutputStream(), "UTF-8");
        // Removes the "No connection yet" text or any earlier history once a new connection is
        // made.
        rcvd[i].setLength(0);
      }
      catch (IOException e) {
        log.warn("IOException accepting socket" + e.getMessage());
      }
    }
  }

  /**
   *
   * Command EQB pseudo-recorder to send a command.
   *
   * @param request Containing all the required fields.
   *
   **/

  private void eqbsend(HttpServletRequest request) {

    // Get the required command
    String command = request.getParameter("command");
    // A missing command parameter throws here and the error page is shown.
    StringBuffer msg = new StringBuffer(command);

    // Handle the hello command
    if (command.indexOf("HELLO") != -1) {
      // Keywords are matched as substrings in this order, and the first match wins, so a broader
      // keyword placed earlier would take over later cases.
      msg.append(SocketHelper.Parameter("RECORD", request.getParameter("record")));
      msg.append(SocketHelper.Parameter("REPLAY", request.getParameter("replay")));
    }
    else if (command.indexOf("SERVICEOBSERVE ON") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("soonic")));
      msg.append(SocketHelper.Parameter("TARGET", request.getParameter("sotarget")));
    }
    else if (command.indexOf("SERVICEOBSERVE OFF") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("sooffic")));
    }
    else if (command.indexOf("START") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("startic")));
      // The file root is wrapped in double quotes before being added as a parameter.
      msg.append(SocketHelper.Parameter("FILEROOT", "\"" + request.getParameter("fileroot") + "\""));
    }
    else if (command.indexOf("STOP") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("stopic")));
    }
    else if (command.indexOf("CALL ON") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("callonic")));
      msg.append(SocketHelper.Parameter("DIGITS", request.getParameter("digits")));
    }else if (command.indexOf("CALL OFF") != -1){
	msg.append(SocketHelper.Parameter("IC", request.getParameter("calloffic")));
    } else if (command.indexOf("PLAY ON") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("playonic")));
      // The file name is quoted like the file root above, and it is followed by the offset.
      msg.append(SocketHelper.Parameter("FILE", "\"" + request.getParameter("file") + "\""));
      msg.append(SocketHelper.Parameter("OFFSET", request.getParameter("offset")));
    }
    else if (command.indexOf("PLAY OFF") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("playoffic")));
    }
    else if (command.indexOf("MONITOR ON") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("mononic")));
      msg.append(SocketHelper.Parameter("MC", request.getParameter("monitoredic")));
    }
    else if (command.indexOf("MONITOR OFF") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("monoffic")));
    }
    else if (command.indexOf("RESET") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("resetic")));
    }
    else if (command.indexOf("SHUTDOWN") != -1) {
      // SHUTDOWN is not built with SocketHelper.Parameter; the reason and a trailing colon are
      // appended directly.
      msg.append(request.getParameter("reason"));
      msg.append(":");
    }
    else if (command.indexOf("PAUSE") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("pauseic")));
    }
    else if (command.indexOf("RESUME") != -1) {
      msg.append(SocketHelper.Parameter("IC", request.getParameter("resumeic")));
    }
    else if (command.indexOf("BYE") != -1) {
    }

    // Send the command
    sendCmd(EQB_SOCKET_INDEX, msg.toString());
  }

  /**
   *
   * Send command to unify pseudo-recorder.
   *
   * @param request Containing all the required fields.
   *
   **/

  private void unifysend(HttpServletRequest request) {

    // Get the required command
    String command = request.getParameter("command");
    // A missing command parameter throws here and the error page is shown.
    StringBuffer msg = new StringBuffer(command);

    // Handle the hello command
    if (command.indexOf("HELLO") != -1) {
    }
    else if (command.indexOf("FALLBACK ON") != -1) {
      // The station is optional for fallback commands and is added only when it is non-empty.
      String stn = request.getParameter("fbonstn");
      if (stn != null && stn.length() > 0) {
        msg.append(SocketHelper.Parameter("STN", stn));
      }
    }
    else if (command.indexOf("FALLBACK OFF") != -1) {
      String stn = request.getParameter("fboffstn");
      if (stn != null && stn.length() > 0) {
        msg.append(SocketHelper.Parameter("STN", stn));
      }
    }
    else if (command.indexOf("REQUEST ACTIVITY ON") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("actonstn")));
      msg.append(SocketHelper.Parameter("TARGET", request.getParameter("sotarget")));
    }
    else if (command.indexOf("START") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("startstn")));
      // The SSC parameter is optional and is preceded by a space only when present.
      String ssc = request.getParameter("startssc");
      if (ssc != null && ssc.length() > 0) {
        msg.append(" ").append(SocketHelper.Parameter("SSC", ssc));
      }
      // The XML body follows the parameters after a single space.
      msg.append(" ").append(request.getParameter("startxml"));
    }
    else if (command.indexOf("STOP") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("stopstn")));
      msg.append(" ").append(request.getParameter("stopxml"));
    }
    else if (command.indexOf("HANGUP") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("hangupstn")));
      msg.append(" ").append(request.getParameter("hangupxml"));
    }
    else if (command.indexOf("TAG") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("tagstn")));
      // TAG carries both a station and an INUM parameter ahead of its XML body.
      msg.append(SocketHelper.Parameter("INUM", request.getParameter("taginum")));
      msg.append(" ").append(request.getParameter("tagxml"));
    }
    else if (command.indexOf("BREAK") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("breakstn")));
      msg.append(" ").append(request.getParameter("breakxml"));
    }
    else if (command.indexOf("PAUSE") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("pausestn")));
    }
    else if (command.indexOf("RESUME") != -1) {
      msg.append(SocketHelper.Parameter("STN", request.getParameter("resumestn")));
    }
    else if (command.indexOf("SHUTDOWN") != -1) {
      // As on the EQB side, the shutdown reason is appended directly, followed by a colon.
      msg.append(request.getParameter("reason"));
      msg.append(":");
    }
    else if (command.indexOf("BYE") != -1) {
    }

    // Send the command
    sendCmd(UNIFY_SOCKET_INDEX, msg.toString());
  }

  /**
   *
   * Send the given command to the recorder via the TCP socket
   *
   * @param channel The socket index to send on
   * @param msg The message to be sent
   *
   **/

  private void sendCmd(int channel, String msg) {

    // msg is copied so the terminator can be added without changing the logged text.
    StringBuffer cmd = new StringBuffer(msg);
    // Messages are terminated by an escape character
    cmd.append("\u001b");
    try {
      log.debug("Sending " + msg);
      // Before accept has run, output[channel] is null. The write then throws, the catch logs the
      // exception, and nothing is sent.
      output[channel].write(cmd.toString());
      // The flush pushes the command out at once instead of leaving it in the writer's buffer.
      output[channel].flush();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   *
   * Create the EQB & Unify server socket listeners
   *
   **/

  private void initsockets() {

    for (int i = 0; i<NUM_SOCKS; i++){
      try {
        // Binds channel i to BASE_PORT + i on all local addresses.
        testserversockets[i] = new ServerSocket(BASE_PORT+i);
        // The accept timeout is 100 ms, so the accept test never holds a request for long.
        testserversockets[i].setSoTimeout(100);
        // The buffer is created only after the bind and timeout succeed; its text is what the page
        // shows until a connection is made.
        rcvd[i] = new StringBuffer("No connection yet");
      }
      catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }
  }
  
  // Generate all alarms and infos, then audit entries for call deletion,
  // configuration change, license, login, login attempt, monitor, new user,
  // password change, user removal, port reset, replay and search, and
  // configuration history entries for adding and deleting a station range
  private void genAlarms() {

    // Rows take levels 3, 2, 1, 3, 2, 1 and so on by position, so rows 0, 1 and 2 get 3, 2 and 1,
    // and row 3 starts again at 3.
    int[] levels = { 3, 2, 1 };
    int n = 0;

    // Clears existing alarms first, so the generated set replaces rather than adds to them.
    Alarms.clearAll();

    for (String[] analarm:alarms) {
     Alarms.generateAlarm(analarm[0], levels[n++ % 3], analarm[1], analarm[2]);
    }
    
 
    for (String[] analarm:infos) {
      // Every info row is raised at level 0.
      Alarms.generateAlarm(analarm[0], 0, analarm[1], analarm[2]);
    }

    // One audit entry of each kind is logged, all attributed to USER with fixed sample arguments.
    Audit.logCallDeletion(USER, 1234560987654321L);
    Audit.logConfigChange(USER, "[XXX] - [YYY]");
    Audit.logLicense(USER, "[XXXXXXXXXXX]");
    Audit.logLogin(USER);
    Audit.logLoginAttempt(USER);
    Audit.logMonitor(USER, STN);
    Audit.logNewUser(USER, "[YYYY]");
    Audit.logPasswordChange(USER);
    Audit.logRemoveUser(USER, "[YYYY]");
    Audit.logPortReset(USER, STN);
    Audit.logReplay(USER, CALL);
    Audit.logSearch(USER, "[SQL]");
    
    
    // A temporary station range "1234-1236" named "Test" is used only as the subject of the
    // history entries.
    StnRange tmp = new StnRange();
    try{
    	tmp.init(null, "1234-1236", "Test");
    	// Records an "a" entry and then a "d" entry for the same range.
    	new ConfigHistory(tmp, "a", USER, "[TESTRANGE: " + tmp.getName() + "]");
        new ConfigHistory(tmp, "d", USER, "[TESTRANGE: " + tmp.getName() + "]");
    } catch (Exception e){
		// A failure in the range setup or history entries is printed, and the alarms and audit
		// entries already made remain.
		e.printStackTrace();
	}

  }

}
