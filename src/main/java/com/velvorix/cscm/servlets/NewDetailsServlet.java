/*
 * Handles a recorder's notice that a call's details are ready: it parses the call number from the
 * uid parameter and ties the calling address to the recorder serial held in that number. It then
 * fetches the details back from that address and stores them. The serial setting is written only
 * on first contact, and later calls from a different address are refused with 403. The fetched XML
 * is parsed into a temporary Recording and inserted through DatabaseHelper when it has an end
 * time. Parse and unexpected failures raise a filtered alarm keyed by the call number and, like
 * success, end with a plain "done" reply.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.engine.DatabaseHelper;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *  Takes inum as parameter
 *  Remembers the calling recorder's address for the inum's serial, the first time it calls
 *  Retrieves the details from the supplying recorder
 *  Inserts the details into CSCM's database
 */
public class NewDetailsServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(NewDetailsServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Get uid
		
		String uid = req.getParameter("uid");
		
		long inum;
		
		try {
			// parseLong rejects a missing, empty, non-numeric or out-of-range uid, which is
			// answered with 400 before any setting is touched.
			inum = Long.parseLong(uid);
			
			log.info("new details for inum: " + inum);
			
		}
		catch (NumberFormatException e) {
			log.error("bad uid: " + uid);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad uid");
			return;
		}
		

		// Store the recorder addr for its serial
		
		String serial = Long.toString(inum / 1000000000);
		
		Settings ss = SystemBean.getInstance().getSettings("satellite");
			
		try {
			
			String remote = req.getRemoteAddr(); //IP address of Recorder
				
			// The serial is the call number divided by 1000000000 in integer arithmetic, so inum
			// 123004567890 gives serial "123", looked up within the satellite settings.
			Setting s = ss.get(serial);
			if (s == null) {
				
				// The new setting's key is the group key, a dot and the serial, and its value is
				// the recorder's IP.
				ss.add(new Setting(ss.getKey() + "." + serial, remote));
			}
			else if (!remote.equals(s.getRawValue())) {
				// A known recorder's address is changed on the satellite settings page, not by
				// whoever names its serial here.
				log.error("recorder " + serial + " is at " + s.getRawValue() + ", not " + remote);
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}	
			
			String token = new ReplayToken("").createToken(inum, "CentralReplayServer");
			
			// The details are fetched from the same remote address on this server's local port,
			// passing the uid unchanged together with the token.
			URL url = new URL("http", remote, CSCMProperties.getLocalPort(), "/details?uid=" + uid + "&token=" + token);
			
			log.debug(url.toString());
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.connect();

			int code = conn.getResponseCode();

			log.debug("Response code=" + code);
			
			// A 410 or 409 from the recorder counts as a missing recording: it is logged and
			// answered "done" with no database write.
			if (code == HttpServletResponse.SC_GONE
					||
					code == HttpServletResponse.SC_CONFLICT) {
				
				log.info("Was missing: " + inum);
				
				// The length 4 matches the four characters of "done".
				resp.setContentLength(4);
				resp.setContentType("text/plain");
				PrintWriter w = resp.getWriter();
				w.print("done");
				w.close();
				return;
			}

			if (code != HttpServletResponse.SC_OK) {
				log.error("Error fetching call details: " + conn.getResponseMessage());
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			Recording rec = Recording.getTemporaryRec();
			rec.setInum(inum);
			InputStream is = conn.getInputStream(); // the XML file itself
			log.debug("Parsing inputstream");
			rec.parse(is);
			is.close();

			// A missing end time marks an incomplete file, so the call is logged and skipped, yet
			// the reply is still "done".
			if (rec.getEndTime() == null) {
				log.error("Recording " + inum + " has incomplete XML file. Can indicate disk full on recorder");
			}
			else { //normal
			
				DatabaseHelper dbh = new DatabaseHelper();
				// Any insert result other than 1 is treated as a failure and answered with 500.
				if (dbh.insertCall(rec, true) != 1) {
					log.error("Error adding to database");
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				else
					log.debug("Inserted OK");
			}
			
		}
		catch (IOException e) {
			
			log.error("IOException contacting details server: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch (ParseException e) {
			log.error("parse exception reading details: " + e.getMessage());
			// Putting the inum in the alarm key gives each call its own filtered alarm, raised at
			// level 2.
			Alarms.addFiltered(
					2, 
					"alarms.cdb.parse" + Long.toString(inum),
					"alarms.cdb.parse", 
					Long.toString(inum),
					null);
		}
		catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
			Alarms.addFiltered(
					2, 
					"alarms.cdb.exception" + Long.toString(inum),
					"alarms.cdb.exception", 
					"setting.calls.crs",
					Long.toString(inum));
		}
		
		// This is reached after a successful insert, a skipped incomplete call, or a caught
		// exception.
		resp.setContentLength(4);
		resp.setContentType("text/plain");
		PrintWriter w = resp.getWriter();
		w.print("done");
		w.close();
	}

}
