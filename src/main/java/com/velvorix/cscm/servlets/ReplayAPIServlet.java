/*
 * Serves recorded calls over HTTP GET and HEAD. Each request names a call by a numeric inum or a
 * braced GUID, and a GET must also carry a replay token. The reply is the call's wav audio or its
 * XML metadata. doWork checks transport, identifier, token and format, then looks in order at the
 * local calls disk, the media database and the loaded archive disc, and hands off to stream
 * helpers that share streamFile to copy bytes. ResponseException carries format or database
 * failures back to doWork, which maps them to HTTP status codes; a replay server instead redirects
 * the request to the recorder that made the call.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.Setting;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.Users;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.cscm.eware.GUID;
import com.velvorix.cscm.eware.Inum;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.dvdarchive.ArchiveDrive;
import com.velvorix.dvdarchive.ArchiveMedium;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.wave.WavParser;
import com.verint.sfi.SecureInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Implement a servlet to provide replay function
 */
public class ReplayAPIServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(ReplayAPIServlet.class);

	/**
	 * HEAD runs the same lookup with headOnly set, so it gets the headers of the matching GET,
	 * skips token validation and sends no body.
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doWork(req,resp,true);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doWork(req,resp,false);
	}

	/**
	 * Every early exit sends a response and returns. The checks run in the order transport,
	 * identifier, token, replay-server redirect, request type, format, then source, so no later
	 * check runs once an earlier one has answered.
	 */
	@SuppressWarnings({ "deprecation", "null" })
	protected void doWork(HttpServletRequest req, HttpServletResponse resp, boolean headOnly) throws ServletException, IOException {
		/* check the security model */
		final Users users = SystemBean.getInstance().getUsers();
		// Plain HTTP is refused unless the users settings allow it: the client is redirected to
		// the same URI over HTTPS on the port from https.socket (8443 if unset), and a filtered
		// alarm keyed by the remote address is raised.
		if ((!(req.isSecure()))&&(!users.isHttpAllowed())) {
			resp.sendRedirect("https://"
					+ req.getServerName()
					+ ":"
					+ CSCMProperties.getInt("https.socket",8443)
					+ req.getRequestURI());
			resp.flushBuffer();
			final String remoteAddr = req.getRemoteAddr();
			Alarms.addFiltered(3, "redirect." + remoteAddr, "alarms.replayapi.redirect", remoteAddr, null);
			return;
		}
		
		/* get parameters */
		final String uid = req.getParameter("uid");
		// A uid starting with '{' is read as a GUID and mapped to its inum; anything else is
		// parsed as a decimal inum, and a NumberFormatException from parsing gives 400.
		long inum = 0;
		try {
			if (uid.charAt(0) == '{') {
				final GUID guid = new GUID(uid);
				inum = Inum.getInum(guid);
			} else {
				inum = Long.parseLong(uid);
			}
		} catch (NumberFormatException e) {
			log.error(""+uid);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"");
			return;
		}
				
		if (!headOnly){
			log.info ("Replay request for inum: "+inum);
			// also we have a token - make sure that corresponds
			String token = req.getParameter("token");
			if (null == token) {
				log.error("missing token");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Missing token");
				return;
			}
			final ReplayToken rt = new ReplayToken(token);

			// log the replay action (except for system actions)
			final String user = rt.getUser();
			// Replays by the named system users are not audited, and a token without a user field
			// is audited as "?". The audit runs before the inum and time checks, so a request
			// rejected below is still recorded.
			if (!"Contact Archive".equals(user) && !"Content Server".equals(user) && !"LocatorServlet".equals(user)) {
				Audit.logReplay((null==user?"?":user), Long.toString(inum));
			}

			// check the inum matches
			long tinum = rt.getInum();
			// The token must name the same inum as uid, so a token issued for one call is refused
			// for another; an unreadable token yields -1 and fails here.
			if (tinum != inum) {
				log.error("inum mismatch - token says " + tinum);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad token");
				return;
			}

			// check the time - must be within 16 minutes of current time
			long ttime = rt.getTime();
			long timeOffset = System.currentTimeMillis() - ttime;
			// The window is 16 * 60 * 1000 = 960000 ms either side of now. A token stamped 10
			// minutes ago (offset 600000) passes, while one whose time failed to parse (time 0) is
			// far outside and is rejected.
			if (Math.abs(timeOffset) > 16 * 60 * 1000) {
				log.error("token time mismatch");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad ttime");
				return;
			}
		}else{
			log.debug("Head request for inum: "+ inum);
		}
		
		// encrypted
		final boolean sendEncrypted = Boolean.parseBoolean(req.getParameter("encryptionSupported"));
		
		// check is a replay server
		if (SystemBean.getInstance().getLicense().isReplayServer()) {
			// find the serial that made the call
			// then redirect to that trunk
			final String serial = Long.toString(inum/1000000000);
			// A replay server holds no audio. The recorder serial is the inum divided by 10^9,
			// e.g. inum 123004567890 gives serial "123", and it is looked up in the satellite
			// settings to find that recorder's address.
			final Setting s = SystemBean.getInstance()
				.getSettings("satellite")
				.get(serial);
			if (null == s) {
				log.error("replay request for unknown recorder serial " + serial);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			// send a redirect here
			final String addr = s.getValue();
			// The redirect keeps the scheme, port, servlet path and query string, so the recorder
			// receives the same uid, token and format parameters.
			final String url = req.getScheme() 
				+ "://" + addr + ":" + req.getServerPort()
				+ req.getServletPath() +
				"?" + req.getQueryString();
			log.debug("sending redirect to: " + url);
			resp.sendRedirect(url);
			return;
		}

		final String type = req.getParameter("type");
		if (type != null) {
			// Both type checks are case-insensitive prefix matches, so "Metadata" and
			// "metadata-xml" both select the XML stream.
			if (type.toLowerCase().startsWith("annotation")) {
				log.info("unsupported envelope request");
				resp.sendError(HttpServletResponse.SC_GONE, "unsupported envelope request");
				return;
			}

			if (type.toLowerCase().startsWith("metadata")) {
				streamXMLFile(req, resp, inum, headOnly, sendEncrypted);
				return;
			}
		}
		
		final int fmt;
		// fmt is the wav format tag the audio must have; 0 means send the file as stored without
		// checking its tag.
		if (("eyretel/raw".equalsIgnoreCase(req.getParameter("accept")))||
		   ("AsRecorded".equalsIgnoreCase(req.getParameter("audio:format")))) {
			fmt = 0;
		}else {
			final String formatTag; 
			formatTag = req.getParameter("audio:formatTag");
			if ("".equalsIgnoreCase(formatTag)) {
				fmt = 7;
			} else if ("".equalsIgnoreCase(formatTag)){
				fmt = 100;
			} else if ("".equalsIgnoreCase(formatTag)) {
				fmt = 131;
			} else {
				fmt = -1;
			}
		}
		// -1 marks a format this servlet does not serve, and it is answered with 404 before any
		// file is opened.
		if (fmt == -1) {
			log.warn("bad replay format requested");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Bad format");
			return;
		}

		// check if on disk
		NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());
		
		// A wav already on the calls disk is served first; a ResponseException from streamWavFile
		// means its header tag differs from fmt.
		final File wavFile = ngafs.makeFile(inum, ".wav");
		try {
			if (wavFile.exists()) {
				log.debug("found on disk, streaming");
				streamWavFile(wavFile, resp, headOnly, fmt, sendEncrypted);
				return;
			}
		} catch (ResponseException e) {
			log.error("incompatible replay format requested");
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "incompatible format");
			return;
		}
		
		// check archiving is configured
		final String device = SystemBean.getInstance().getArchivePath();
		// Without an archive device there is nowhere else to look, so a call missing from disk is
		// reported as gone.
		if ((null == device) || (device.length() == 0)) {
			log.info("no archive device configured");
			resp.sendError(HttpServletResponse.SC_GONE, SystemBean.getLocalized(req,"info.replayapi.notondisk"));
			return;
		}
		
		// check in database
		final TarInfo ti;
		try {
			// A null result means no media row joins to this call; a database failure arrives as
			// ResponseException and gives 500.
			ti = mediaDatabaseCheck(inum);
			if (ti == null) {
				log.info("not in media database");
				resp.sendError(HttpServletResponse.SC_GONE, SystemBean.getLocalized(req,"info.replayapi.notonarchive"));
				return;
			}
		} catch (ResponseException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Media database check failed");
			return;
		}
		
		// check the disk number is loaded
		final ArchiveDrive drive = ArchiveDrive.getInstance(device, null);
		final ArchiveMedium medium = drive.getArchiveMedium();
		try {
			// The archive is read only when the medium in the drive has the number recorded for
			// this call's tar. Any exception other than ResponseException is logged and falls
			// through to the 409 below.
			int loadedDisk = medium.getNumber(ti.getRoot());
			if (loadedDisk == ti.getMediaId()) {
				streamArchiveFile(inum, ti, drive, resp, headOnly, fmt, sendEncrypted);
				return;
			}
		} catch (ResponseException e) {
			log.error("incompatible replay format requested: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "incompatible format");
			return;
		} catch (Exception e) {
			log.error("Exception checking disk: " + e.getMessage());
		}
		
		// The 409 tells the client which disc to load: the root followed by the media id padded to
		// four digits, e.g. root "R" and id 42 give "R0042".
		String diskname = ti.getRoot() + new DecimalFormat("0000").format(ti.getMediaId());
		log.info("sending 409 - inum " + inum + " available on " + diskname);
		resp.sendError(HttpServletResponse.SC_CONFLICT, diskname);
		return;
	}

	/**
	 * Sends the call's XML file from the calls disk as text/xml, or 410 if it is not there;
	 * passing fmt 0 means no wav header check is made.
	 */
	private void streamXMLFile(HttpServletRequest req, HttpServletResponse resp, long inum, boolean headOnly, boolean sendEncrypted) throws IOException {
		// check if on disk
		NGAFileSystem ngafs = new NGAFileSystem(SystemBean.getInstance().getCallsPath());
		
		final File xmlFile = ngafs.makeFile(inum, ".xml");
		
		if (!xmlFile.exists()) {
			resp.sendError(HttpServletResponse.SC_GONE, SystemBean.getLocalized(req,"info.replayapi.notondisk"));
			return;
		}

		log.debug("found on disk, streaming");

		int length;
		InputStream is;
		
		try {
			length = (int) xmlFile.length();
			is = new FileInputStream(xmlFile);

			// When the client did not declare encryption support, the file is read through
			// SecureInputStream, and its getLength supplies the length of what it will deliver so
			// Content-Length matches the body.
			if (!sendEncrypted) {
				// check encryption
				SecureInputStream sis = new SecureInputStream(is);
				length = sis.getLength( length );
				is = sis;
			}
		} catch (IOException e) {
			log.warn("Exception opening input stream: " + e.getMessage());
			try {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
			} catch (IOException fError) {
			}
			return;
		}
		
		try {
			// OK to replay - go to it
			resp.setContentLength(length);
			resp.setContentType("text/xml");
			try {
				streamFile(is,resp.getOutputStream(),headOnly,0);
			} catch (IOException e) {
				log.warn("io exception streaming file: "
						+ e.getMessage());
			}
		} catch (ResponseException e) {
			log.error("incompatible replay format requested!!!!! ");
			resp.sendError(HttpServletResponse.SC_GONE, "info.replayapi.notondisk");
			return;
		}
	}

	/**
	 * Signals a condition that doWork turns into an HTTP error: an incompatible wav format or a
	 * failed media database query.
	 */
	private class ResponseException extends Exception {
		public ResponseException(String s) {
			super(s);
		}
	}
	
	/**
	 * Location of an archived call: the media number, the root used to build the disc name, and
	 * the tar id that names the tar file on that medium.
	 */
	private class TarInfo {
		private int mediaId;
		private String root;
		private int tarid;
		
		public TarInfo(int mediaId, String root, int tarid) {
			this.mediaId = mediaId;
			this.root = root;
			this.tarid = tarid;
		}

		public int getMediaId() {
			return mediaId;
		}

		public String getRoot() {
			return root;
		}

		public int getTarID() {
			return tarid;
		}

	}
	/**
	 * Joins media, tars and calls on the inum and uses only the first row, mapping id, root and
	 * tarid in that order. No row returns null, an SQLException becomes ResponseException, and the
	 * helper is closed in finally on every path.
	 */
	private TarInfo mediaDatabaseCheck(long inum) throws ResponseException {
		// is in the database
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select id, root, tarid from media natural join tars natural join calls where inum = ?");
			qh.setLong(1, inum);
			ResultSet rs = qh.executeQuery();
			if (rs.next()) {
				return new TarInfo(rs.getInt(1), rs.getString(2), rs.getInt(3));
			}
			return null;
		} catch (SQLException e) {
			log.error("sql exception in media db check: " + e.getMessage());
			throw new ResponseException("sql error");
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}

	/**
	 * Streams a call's wav from disk with the same encryption handling as streamXMLFile. A failure
	 * to open sends 500 here, while a format mismatch from streamFile propagates to doWork as
	 * ResponseException.
	 */
	private void streamWavFile(File wavFile, HttpServletResponse resp, boolean headOnly, int fmt, boolean sendEncrypted) throws ResponseException {
		int length;
		InputStream is;
		try {
			length = (int) wavFile.length();
			is = new FileInputStream(wavFile);
			if (!sendEncrypted) {
				// check encryption
				SecureInputStream sis = new SecureInputStream(is);
				length = sis.getLength( length );
				is = sis;
			}
		} catch (IOException e) {
			log.warn("Exception opening input stream: " + e.getMessage());
			try {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
			} catch (IOException fError) {
			}
			return;
		}

		// Headers are set before streaming, so a HEAD request, which streamFile ends at once,
		// still reports the type and length.
		try {
			// OK to replay - go to it
			resp.setContentType("audio/wav");
			resp.setContentLength(length);
			streamFile(is, resp.getOutputStream(), headOnly, fmt);
		} catch (IOException e) {
			log.warn("io exception streaming file: " + e.getMessage());
		}
	}

	/**
	 * Copies is to os in 8000-byte blocks and closes both at the end; for headOnly it only closes
	 * them, so just the headers already set go out.
	 */
	private void streamFile(InputStream is, OutputStream os, boolean headOnly, int fmt) throws IOException, ResponseException {
		if (headOnly) {
			is.close();
			os.close();
			return;
		}
		byte[] buffer = new byte[8000];
		boolean firstBlock = true;

		int length;
		while ((length = is.read(buffer)) >= 0) {
			// Only the first block is checked, so the wav header must fit in the first read. On a
			// mismatch nothing has been written yet, and the exception tells the caller to send an
			// error.
			if (firstBlock && incompatibleWav(buffer, length, fmt)) {
				is.close();
				os.close();
				throw new ResponseException("incompatible wav format");
			}
			firstBlock = false;
			// A zero-byte read is not the end of the stream; the loop waits 10 ms and reads again.
			if (length == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			}
			// A write failure, such as the client closing the connection, ends the copy quietly
			// after closing the input.
			try {
				os.write(buffer, 0, length);
			} catch (IOException e) {
				log.warn("io exception writing to replay socket");
				is.close();
				return;
			}
		}
		is.close();
		os.close();
	}

	/**
	 * Decides whether the first block fails the requested format: fmt 0 never fails, a header
	 * WavParser cannot parse always fails, and otherwise the parsed tag must equal fmt.
	 */
	private boolean incompatibleWav(byte[] buffer, int length, int fmt) {
		// no conversion supported
		if (fmt == 0) return false;
		
		// create a wav parser
		final WavParser wp = new WavParser();
		try {
			wp.parse(new ByteArrayInputStream(buffer,0,length));
		} catch (ParseException e) {
			return true;
		}
		log.debug("testing wav file formats: want " + fmt + " got "
				+ wp.getTag());

		return wp.getTag() != fmt;
	}

	/**
	 * Opens the tar named by the tar id in decimal and reads entries in order until one is named
	 * inum plus ".wav", e.g. 123004567890.wav. TarInputStream then reads only that entry's data,
	 * and the entry's size gives the content length. IOExceptions are rethrown with a prefixed
	 * message, and the tar stream is closed in finally.
	 */
	private void streamArchiveFile(long inum, TarInfo ti, ArchiveDrive drive,
			HttpServletResponse resp, boolean headOnly, int fmt, boolean sendEncrypted)
			throws IOException, ResponseException {
		// stream from the tar file
		TarInputStream tis = null;
		try {
			String tarname = "" + ti.getTarID() + "";
			log.debug("Looking for tar: " + tarname);
			tis = new TarInputStream(drive.getInputStream(tarname));
			while (true) {
				TarEntry te = tis.getNextEntry();
				if (null == te)
				{
					break;
				}
				String name = te.getName();
				log.debug("tar entry is "+name);
				if (name.equals(Long.toString(inum) + ".wav")) {
					InputStream is = tis;
					int length;
					try {
						length = (int) te.getSize();
						if (!sendEncrypted) {
							// check encryption
							SecureInputStream sis = new SecureInputStream(is);
							length = sis.getLength( length );
							is = sis;
						}
						
					} catch (IOException e) {
						log.warn("Exception opening secure input stream: " + e.getMessage());
						try {
							resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "");
						} catch (IOException fError) {
						}
						return;
					}
					resp.setContentLength(length);
					resp.setContentType("audio/wav");
					streamFile(is, resp.getOutputStream(), headOnly, fmt);
					return;
				}
			}
		} catch (IOException e) {
			throw new IOException("IOException reading: " + e.getMessage());
		} finally {
			if (tis != null) {
				tis.close();
			}
		}
	}

}
