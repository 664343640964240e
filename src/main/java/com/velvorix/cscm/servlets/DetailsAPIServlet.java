/*
 * Serves a call's details to holders of a replay token. The uid and token are checked first, and
 * the token must name the same inum and be recent. When licensed as a replay server, it redirects
 * to the recorder that holds the call. Otherwise it streams the call's XML file from the calls
 * path, or a CSV summary from Recording.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.eware.GUID;
import com.velvorix.cscm.eware.Inum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Supplies the details XML (or a CSV summary) of a call to holders of a valid replay token.
 */
public class DetailsAPIServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(DetailsAPIServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		doWork(req, resp, false);
	}

	protected void doWork(HttpServletRequest req, HttpServletResponse resp, boolean headOnly)
			throws ServletException, IOException {

		// Get uid
		
		String uid = req.getParameter("uid");
		// Boolean.valueOf is true only for "true" in any case, so a missing or other value means
		// false.
		boolean csvformat = Boolean.valueOf(req.getParameter("csv")).booleanValue();
		boolean stereocheck = Boolean.valueOf(req.getParameter("stereocheck")).booleanValue();
		
		// stereocheck answers "none" before any uid or token check is made.
		if (stereocheck) {
			String oi = "none";
			byte[] reply = oi.getBytes("UTF-8");
			resp.setContentLength(reply.length);
			resp.setContentType("text/plain; charset=UTF-8");
			resp.getOutputStream().write(reply);
			return;
		}
		
		
		long inum;
		
		try {
			
			// If GUID passed in
			
			if (uid != null && !uid.isEmpty() && uid.charAt(0) == '{') {
				
				inum = Inum.getInum(new GUID(uid));
			}
			else {
				inum = Long.parseLong(uid);
			}
			
			log.info("Details request for inum: " + inum);
			
		}
		catch (NumberFormatException e) {
			log.error("bad uid: " + uid);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad uid");
			return;
		}
		
		// get token parameter
		
		String token = req.getParameter("token");
		if (token == null) {
			log.error("missing token");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing token");
			return;
		}
		
		// The token must carry the same inum as the uid.
		ReplayToken rt = new ReplayToken(token);
		long tinum = rt.getInum();
		if (tinum != inum) {
			log.error("inum mismatch - token says " +tinum);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad token");
			return;
		}
		
		long ttime = rt.getTime(); // in ms
		// 240000*4 is 960000 ms, so a token is accepted up to 16 minutes either side of the server
		// clock.
		if (Math.abs(System.currentTimeMillis() - ttime) > 240000*4) {
			log.error("token time mismatch");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad ttime");
			return;
		}
		
		// The serial is the inum divided by 10^9; for example, inum 3000000123 gives serial "3".
		// Its satellite setting supplies the recorder host. The redirect keeps this request's
		// scheme, port, servlet path and query, so the token is checked again there.
		if (SystemBean.getInstance().getLicense().isReplayServer()) {
		
			// redirect to the recorder that holds the call
			
			String serial = Long.toString(inum / 1000000000);
			
			Setting s = SystemBean.getInstance().getSettings("satellite").get(serial);
			if (s == null) {
				log.error("replay request for unknown recorder serial " + serial);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			String addr = s.getValue(); // recorder address
			
			String url = req.getScheme() + "://" + addr + ":" + req.getServerPort() + req.getServletPath() + "?"
					+ req.getQueryString();
			
			log.debug("sending redirect to: " + url);
			
			resp.sendRedirect(url);
			return;
		}
		
		// Serve it
		
		NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());
		// Only the XML file's existence decides between serving and 410; the CSV path also
		// requires it.
		File xmlFile = ngafs.makeFile(inum, ".xml");
		
		if (xmlFile.exists()) {
			log.debug("found on disk");
			
			// deliver the xml file
			
			if (csvformat) {
				doCSV(resp, headOnly, inum);
			}
			else { 
			
				// The file length is cast to int for the header.
				resp.setContentLength((int)xmlFile.length());
				resp.setContentType("text/xml; charset=UTF-8");
				if (!headOnly) {
					
					// and send the file itself
					
					OutputStream os = null;
					InputStream is = null;
					try {
						os = resp.getOutputStream();
						is = new FileInputStream(xmlFile);
						byte[] buffer = new byte[8000];
						int length = is.read(buffer);
						// read returns -1 at end of file, which stops the loop.
						while (length > 0) {
						    os.write(buffer, 0, length);
						    length = is.read(buffer);
						}
					}
					catch (IOException e) {
						// Rethrown unchanged so the finally block still closes both streams.
						throw e;
					}
					finally {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
				}
			}
		}
		else {
			resp.sendError(HttpServletResponse.SC_GONE); // File gone
		}
	}

	/**
	 * When headOnly is true, only the content type is set. doGet always passes false. A
	 * ParseException from Recording is only logged, leaving the response body empty.
	 */
	private void doCSV(HttpServletResponse resp, boolean headOnly, long inum) throws IOException {
		
		try {
			Recording r = Recording.getRec(inum);
			resp.setContentType("text/csv; charset=UTF-8");
			if (!headOnly) {
				String csv = r.csvSummary();
				// The length is counted in UTF-8 bytes, not chars, to match the declared charset.
				resp.setContentLength(csv.getBytes("UTF-8").length);
				resp.getWriter().print(csv);
			}
		}
		catch (ParseException e) {
			log.error("ParseException parsing xml file: " + e.getMessage());
		}
		
	}
}
