/*
 * Serves a search API over HTTP. Each GET or POST must carry Basic credentials accepted by
 * CSCMHelper, and the command parameter then picks search, replay or delete. Search loads a layout
 * and per-filter settings from the request into a fresh session state, runs the query through the
 * shared helper, and writes the rows as XML, formatting each value by its column type. Replay and
 * delete first run a rights query that appends the user's restriction clause. Replay then
 * redirects to the ulawreplay path with a fresh token; delete removes the call's files and its
 * calls row.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.webapp.CSCMContextListener;
import com.velvorix.util.Base64Coder;
import com.velvorix.util.database.CachedItem;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.database.CachedRow;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.utils.layout.Column;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.database.CSCMHelper;
import com.velvorix.vx2.layout.Filter;
import com.velvorix.vx2.layout.FilterSetting;
import com.velvorix.vx2.layout.FilterSettings;
import com.velvorix.vx2.layout.LayoutCache;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * servlet to handle the search-based API
 *
 */
public class SearchAPIServlet extends HttpServlet
{
	private static Logger log = Logger.getLogger(SearchAPIServlet.class);

  /**
   * GET and POST are handled the same way, so parameters may come from the query string or from a
   * form body.
   */
  protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    doWork(httpServletRequest,httpServletResponse);
  }

  protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    doWork(httpServletRequest,httpServletResponse);
}

  /**
   * Authenticates the caller, then dispatches on the command parameter, compared
   * case-insensitively; a command other than search, replay or delete falls through, and nothing
   * is written to the response.
   */
  protected void doWork(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
  {
    // first do the authentication
    String b64creds = request.getHeader("Authorization");
    // The header is upper-cased before the scheme check, so "basic " and "Basic " both pass; a
    // missing header gets a 401 with a Basic challenge so the client can retry with credentials.
    if (b64creds == null || !b64creds.toUpperCase().startsWith("BASIC "))
    {
      resp.setHeader("WWW-Authenticate", "Basic realm=\"SearchAPI\"");
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // substring(6) drops the scheme word and its trailing space, leaving only the encoded
    // user:password text to decode.
    String rawcreds = Base64Coder.decodeString(b64creds.substring(6).trim());

    // String.split splits at every colon and drops trailing empty parts, so exactly one colon and
    // a non-empty password are needed: "bob:pw" gives two parts, while "bob:" gives one and
    // "bob:a:b" gives three, and both of those are rejected.
    String[] creds = rawcreds.split(":");
    if (creds.length != 2)
    {
      resp.setHeader("WWW-Authenticate", "Basic realm=\"SearchAPI\"");
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // we have the login credentials, so authenticate them...
    CSCMHelper helper = new CSCMHelper();
    // If the check passes, the username becomes the session user, which the rights checks in
    // doReplay and doDelete use to look up the user's restriction clause.
    if (!helper.checkAPIPassword(creds[0], creds[1]))
    {
      resp.setHeader("WWW-Authenticate", "Basic realm=\"SearchAPI\"");
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // A new SessionState is built for every request; it carries the username and, for searches,
    // the layout and filter settings into the query helper.
    SessionState ss = new SessionState();
    ss.setUsername(creds[0]);

    // OK, we're authenticated. What do we want to do?
    String command = request.getParameter("command");
    if (command == null)
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing command");
      return;
    }

    if (command.equalsIgnoreCase("search"))
    {
      doSearch(request, resp, ss);
    }
    else if (command.equalsIgnoreCase("replay"))
    {
      doReplay(request, resp, ss);
    }
    else if (command.equalsIgnoreCase("delete"))
    {
      doDelete(request, resp, ss);
    }
  }

  /**
   * Search results and search errors both come back as XML with no error status set; the error
   * codes are 1 for an unknown layout, 2 for a rejected filter parameter and 3 for a failed query.
   */
  private void doSearch(HttpServletRequest request, HttpServletResponse resp, SessionState ss) throws IOException
  {
    Layout layout;

    // With no layout parameter the cache's first layout is used; a name the cache does not know
    // yields null, which leads to error code 1.
    LayoutCache lc = LayoutCache.getInstance();
    String layoutname = request.getParameter("layout");
    if (layoutname == null)
      layout = lc.firstLayout();
    else
      layout = lc.getByName(layoutname);

    if (layout == null)
    {
      writeResponse(resp, formatError(1, "no layout"));
      return;
    }

    ss.setLayout(layout);

    // Every filter in the layout gets a setting that starts empty and is then updated from the
    // request. The settings are stored in the session even when one is erroneous, and the error is
    // reported only after the loop, so every filter gets parsed.
    FilterSettings settings = new FilterSettings(layout.getFilterCount());
    boolean error = false;
    int i;
    for (i = 0; i < layout.getFilterCount(); i++)
    {
      Filter f = layout.getFilter(i);
      FilterSetting fs = FilterSetting.getEmptyFilterSetting(f, request);
      fs.update(f, request);
      settings.setSetting(fs, i);
      if (fs.isErroneous())
        error = true;
    }
    ss.setSettings(settings);

    if (error)
    {
      writeResponse(resp, formatError(2, "parameter error"));
      return;
    }

    CachedResultSet crs = null;
	log.debug("do the search.....");
    try
    {
	// If the query throws SQLException, crs stays null and the check below answers with error code
	// 3.
	crs = CSCMContextListener.getHelper().getResults(ss);
	log.info("search by user " + ss.getUsername() + " returned " + crs.getRows() + " rows");
    }
    catch (SQLException e)
    {
       log.error("SQL exception getting results: " + e.getMessage());
    }
    if (crs == null)
    {
      writeResponse(resp, formatError(3, "sql error"));
      return;
    }

    // Rows are written as <results><result inum="..."><field
    // name="column">value</field>...</result></results>, one field per layout column in layout
    // order.
    PrintWriter w = resp.getWriter();
    resp.setContentType("text/xml");

    w.write("<results>");

    APIFormatter formatter = new APIFormatter();
    int rows = crs.getRows();
    for (int row = 0; row < rows; row++)
    {
      CachedRow cr = crs.getRow(row);
      String sinum = cr.getColumn("inum").toString();
      w.write("<result inum=\"");
      w.write(sinum);
      w.write("\">");
      for (i = 0; i < layout.getColumnCount(); i++)
      {
        Column col = layout.getColumn(i);
        String colname = col.getName();
        // The single formatter is told the column type before each value because its number
        // formatting depends on it; a column whose item is null is left out of that result
        // entirely.
        formatter.setColtype(col.getType());
        CachedItem column = crs.getRow(row).getColumn(colname);
        if (column.isNull())
          continue;
        String formatted = escapeXmlSpecials(column.toString(formatter));
        w.write("<field name=\"");
        w.write(colname);
        w.write("\">");
        w.write(formatted);
        w.write("</field>");
      }
      w.write("</result>");
    }

    w.write("</results>");
    w.close();
  }

  /**
   * Builds one empty element; for example, code 2 gives <errors errorcode="2"
   * errorstring="parameter error"/>. The text is inserted without escaping, and every caller here
   * passes a fixed string.
   */
  private String formatError(int code, String error)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<errors errorcode=\"").append(code).append("\"");
    sb.append(" errorstring=\"").append(error).append("\"/>");
    return sb.toString();
  }

  /**
   * Sets the type and length, writes the whole body and closes the writer, so nothing more can be
   * written to this response afterwards.
   */
  private void writeResponse(HttpServletResponse resp, String s) throws IOException
  {
    PrintWriter w = resp.getWriter();
    resp.setContentType("text/xml");
    resp.setContentLength(s.length());
    w.write(s);
    w.close();
  }

  /**
   * Escapes the XML special characters in the given string.
   */
  protected String escapeXmlSpecials(String s)
  {
    // Each of the five XML special characters becomes its entity and every other character is
    // copied as is, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The buffer starts at the
    // input length and grows as entities are added.
    int len = s.length();
    StringBuffer sb = new StringBuffer(len);

    for (int i = 0; i < len; i++)
    {
      char ch = s.charAt(i);
      switch (ch)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        default:
          sb.append(ch);
          break;
      }
    }

    return sb.toString();
  }

  /**
   * Turns cached column values into text for the XML output. coltype is per-column state that
   * doSearch sets before each value, and doSearch creates one instance per search request.
   */
  private class APIFormatter implements CachedItem.Formatter
  {
    private int coltype;
    /**
     * The timestamp pattern has millisecond precision and no zone, so times are printed in the
     * JVM's default time zone.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public void setColtype(int coltype)
    {
      this.coltype = coltype;
    }

    public String format(String s)
    {
      return s;
    }

    /**
     * Longs in a column of type 4 are rendered through UCID's full string; all other longs print
     * as plain decimals.
     */
    public String format(long l)
    {
      // UCID column
      if (coltype == 4)
      {
        UCID ucid = new UCID(l);
        return ucid.toFullString();
      }

      return Long.toString(l);
    }

    /**
     * Type 2 columns round by adding 0.5 and casting to int: 2.4 gives 2, 2.5 gives 3, and -2.7
     * gives -2 because the cast truncates toward zero. All other doubles use Double.toString, so
     * 1.0 prints as "1.0".
     */
    public String format(double d)
    {
      // integer column, rounded
      if (coltype == 2)
      {
        int ival = (int) (d + 0.5);
        return Integer.toString(ival);
      }
      else
        return Double.toString(d);
    }

    public String format(boolean b)
    {
      return b ? "true" : "false";
    }

    public String format(Timestamp t)
    {
      return df.format(t);
    }

    public String formatNull()
    {
      return "_???null???_"; // should never happen
    }
  }

  /**
   * Deletes a call only after the same rights check that replay uses. Then it audits, removes the
   * .wav and .xml files (on the satellite recorder when this is a replay server, locally
   * otherwise), and deletes the calls row last. On success nothing is written to the body.
   */
  private void doDelete(HttpServletRequest request, HttpServletResponse resp, SessionState ss) throws IOException
  {
    // A missing inum gives 400; a non-numeric one fails Long.parseLong and also gives 400, with a
    // different message.
    String sinum = request.getParameter("inum");
    if (sinum == null)
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "inum param missing");
      return;
    }

    long inum;
    try
    {
      inum = Long.parseLong(sinum);
    }
    catch (NumberFormatException e)
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "inum param bad");
      return;
    }

    // first check that we even have the rights to delete this call - do
    // it by running a search on the browse table restricted by the
    // user's where clause.
    String where = SystemBean.getInstance().getUsers().get(ss.getUsername()).getRestriction();

    QueryHelper rqh = null;

    try
    {
      rqh = new CSCMQueryHelper();

      // The restriction clause is appended as SQL text after the bound inum test, so a row comes
      // back only when the call exists in browse and the user's clause admits it; no row means
      // 401.
      rqh.prepareStatement("select inum from browse where (inum = ?) and " + where);
      rqh.setLong(1, inum);
      ResultSet rs = rqh.executeQuery();
      if (!rs.next())
      {
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "insufficient rights");
        return;
      }
    }
    catch (SQLException e)
    {
        log.error("sql exception in rights db check: " + e.getMessage());
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "rights check error");
        return;
    }
    finally
    {
      // Closing in finally releases the helper on the early returns inside the try as well.
      if (rqh != null)
        rqh.close();
    }

    // Auditing is on unless the api.auditdelete property is false, and the entry is written before
    // any file or row is removed.
    if (CSCMProperties.getBoolean("api.auditdelete", true))
      Audit.logCallDeletion(ss.getUsername(), inum);

    log.info("API delete request for " + inum);

    // On a replay server the recorder serial is inum divided by 10^9; for example, inum
    // 12000000345 gives serial "12". The serial is looked up in the satellite settings to get the
    // recorder's address, and an unknown serial gives 500 before any file or row is deleted.
    if (SystemBean.getInstance().getLicense().isReplayServer())
    {
        // handle this by sending an appropriate message to the remote
        // recorder server.
        // first get the remote server's address.
        String serial = Long.toString(inum / 1000000000L);
        Setting s = SystemBean.getInstance().getSettings("satellite").get(serial);
        if (s == null)
        {
            log.error("API delete request for unknown recorder serial " + serial);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        String addr = s.getValue();

        String token = new ReplayToken("").createToken(inum, "CentralReplayServer");
        // The remote delete goes over plain http to the satellite address on this server's
        // configured local port, with a fresh token for the inum; the debug line leaves the token
        // out of the log.
        URL url = new URL("http", addr, CSCMProperties.getLocalPort(), "/servlet/remotedelete?uid=" + inum + "&token=" + token);
        log.debug(url.getProtocol() + "://" + url.getAuthority() + url.getPath() + "?uid=" + inum);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.connect();
        // The remote status code is only logged, so the calls row below is deleted whatever the
        // recorder answered.
        int code = conn.getResponseCode();
        log.debug("Remote delete response code=" + code);
    }
    else
    {

      // Without a replay-server license both files are deleted from the local calls store;
      // File.delete reports a missing file by returning false rather than throwing, so the row
      // deletion still runs.
      NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());
      File wavFile = ngafs.makeFile(inum, ".wav");
      File xmlFile = ngafs.makeFile(inum, ".xml");
      wavFile.delete();
      xmlFile.delete();
    }

    QueryHelper qh = null;

    try
    {
      qh = new CSCMQueryHelper();

      // The calls row is removed only after the files, matched by inum alone.
      qh.prepareStatement("delete from calls where inum = ?");
      qh.setLong(1, inum);
      qh.executeUpdate();
    }
    catch (SQLException e)
    {
        log.error("sql exception in delete: " + e.getMessage());
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "delete sql error");
        return;
    }
    finally
    {
      if (qh != null)
        qh.close();
    }
  }

  // replay a call by redirecting the client to the servlet doing the work.
  private void doReplay(HttpServletRequest request, HttpServletResponse resp, SessionState ss) throws IOException
  {
    // Checks rights and audits as doDelete does, then answers with a redirect carrying a fresh
    // token and the inum as uid; no audio passes through this method. inum validation matches
    // doDelete's.
    String sinum = request.getParameter("inum");
    if (sinum == null)
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "inum param missing");
      return;
    }

    long inum;
    try
    {
      inum = Long.parseLong(sinum);
    }
    catch (NumberFormatException e)
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "inum param bad");
      return;
    }

    log.info("API replay request for " + inum);

    // first check that we even have the rights to play this call - do
    // it by running a search on the browse table restricted by the
    // user's where clause.
    String where = SystemBean.getInstance().getUsers().get(ss.getUsername()).getRestriction();

    QueryHelper qh = null;

    try
    {
      qh = new CSCMQueryHelper();

      qh.prepareStatement("select inum from browse where (inum = ?) and " + where);
      qh.setLong(1, inum);
      ResultSet rs = qh.executeQuery();
      if (!rs.next())
      {
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "insufficient rights");
        return;
      }
    }
    catch (SQLException e)
    {
        log.error("sql exception in rights db check: " + e.getMessage());
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "rights check error");
        return;
    }
    finally
    {
      if (qh != null)
        qh.close();
    }

    // Auditing is on unless api.auditreplay is false, and it happens before the redirect is sent.
    if (CSCMProperties.getBoolean("api.auditreplay", true))
      Audit.logReplay(ss.getUsername(), Long.toString(inum));

    // need to construct a token for the replay
    String token = new ReplayToken("").createToken(inum, "CentralReplayServer");

    // if we are the replay server, redirect the client to the satellite
    // recorder holding the call; otherwise just redirect to ourselves.

    if (SystemBean.getInstance().getLicense().isReplayServer())
    {
        // The serial is inum / 10^9, as in doDelete; an unknown serial gives 500 after the replay
        // has already been audited.
        String serial = Long.toString(inum / 1000000000L);
        Setting s = SystemBean.getInstance().getSettings("satellite").get(serial);
        if (s == null)
        {
            log.error("replay request for unknown recorder serial " + serial);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        String addr = s.getValue();
        // The URL keeps the client's scheme and port but uses the satellite's address as the host.
        String url = request.getScheme() + "://" + addr + ":" + request.getServerPort() + "/servlet/ulawreplay?token=" + token + "&uid=" + sinum;
        // The logged URL is cut before "?token=" and the uid is appended again, so the token never
        // reaches the debug log.
        log.debug("sending redirect to: " + url.substring(0, url.indexOf("?token=")) + "?uid=" + sinum);
        resp.sendRedirect(url);
    }
    else
    {
        // Otherwise the client is sent to this server's own host name, taken from the request.
        String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/servlet/ulawreplay?token=" + token + "&uid=" + sinum;
        log.debug("sending redirect to: " + url.substring(0, url.indexOf("?token=")) + "?uid=" + sinum);
        resp.sendRedirect(url);
    }
  }
}
