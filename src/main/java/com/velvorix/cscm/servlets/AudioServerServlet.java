/*
 * Exposes the replay port pool over HTTP. Each call carries exactly one of a command or a request
 * parameter, and doGetPost picks the handler for it. Handlers resolve the port index through
 * getPort, then act on that port of the ReplayPool singleton. Requests write a short plain-text
 * reply, while commands send nothing back on success. Every validation failure is raised as
 * ResponseException and turned into an HTTP error in one catch. init must run before dial, because
 * it sizes the shared per-port digit array from the pool's count.
 */
package com.velvorix.cscm.servlets;

import com.velvorix.audioserver.ReplayPool;
import com.velvorix.audioserver.ReplayPort;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *  Controls the replay ports. A client sends either a "command" or a "request" parameter:
 * 
 *  requests (reply with text):
 *  allocateport     replies with the port number, optional timeout
 *  telephonystate   replies with the port's state number
 *  telephonenumber  replies with the port's telephone number
 *  getposition      replies with the current play point
 *  
 *  commands (need a port):
 *  releaseport, offhook, hangup, stop, clearplaylist,
 *  addtoplaylist (file/startedat), playfrom (playpoint),
 *  setspeed (speed), dial (digits)
 */
public class AudioServerServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(AudioServerServlet.class);
	
	/**
	 * One slot per pool port, indexed like getPort's result, holding the last digits dialed on
	 * that port. It is static, so it is shared by every instance and request.
	 */
	private static String[] dialedDigits;
	
	
	/**
	 * Sizing from getCount keeps every index that getPort accepts inside the array.
	 */
	public void init() throws ServletException {
		//  Space for parallel dialing
		dialedDigits = new String[ReplayPool.getInstance().getCount()];
	}
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		doGetPost(request, response);
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		
		doGetPost(request, response);
	}

	
	private void doGetPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		try {
			String command = request.getParameter("command");
			
			String prequest = request.getParameter("request");
			
			log.debug(prequest + ":" + command);
			
			
			// Exactly one parameter must be present. The absent one becomes an empty string, so
			// the equalsIgnoreCase chain below can test both without null checks, and an empty
			// string matches no name.
			if ( (command == null) && (prequest == null) )
				throw new ResponseException(400, "command/request is missing");
			else if ( (command != null) && (prequest != null) )
				throw new ResponseException(400, "both command and request specified");
			else if (command == null)
				command = "";
			else if (prequest == null)
				prequest = "";
			
			// Command and request names are tested in one chain. Since one side is always empty,
			// only the present one can match; for example, request=getposition passes every
			// command test and reaches the getposition branch.
			if (prequest.equalsIgnoreCase("allocateport"))
				doAllocate(request, response);
			else if (command.equalsIgnoreCase("releaseport"))
				doRelease(request);
			else if (command.equalsIgnoreCase("offhook"))
				doOffHook(request);
			else if (command.equalsIgnoreCase("hangup"))
				doHangup(request);
			else if (command.equalsIgnoreCase("stop"))
				doStop(request);
			else if (command.equalsIgnoreCase("clearplaylist"))
				doClearPL(request);
			else if (command.equalsIgnoreCase("addtoplaylist"))
				doAdd2PL(request);
			else if (command.equalsIgnoreCase("playfrom"))
				doPlayFrom(request);
			else if (command.equalsIgnoreCase("setspeed"))
				doSetSpeed(request);
			else if (command.equalsIgnoreCase("dial"))
				doDial(request);
			else if (prequest.equalsIgnoreCase("telephonystate"))
				doGetState(request, response);
			else if (prequest.equalsIgnoreCase("telephonenumber"))
				doGetNumber(request, response);
			else if (prequest.equalsIgnoreCase("getposition"))
				doGetPosition(request, response);
			else {
				throw new ResponseException(400, "unrecognised command or request");
			}
		}
		catch (ResponseException e) {
			
			// Only ResponseException is caught here, and its status, such as 503 from allocation,
			// becomes the error code.
			response.sendError(e.status, e.getMessage());
			
		}
	}

	
	
	/**
	 * Allocates a port for the caller's remote address and replies with its index as text. Only
	 * then does it call onAllocate and set the timeout on that port.
	 */
	private void doAllocate(HttpServletRequest request, HttpServletResponse response) throws ResponseException, IOException {
		
		int port = ReplayPool.getInstance().allocate(request.getRemoteAddr());
		// A negative index from allocate means the pool had no free port.
		if (port < 0)
			throw new ResponseException(503, "no free port");
		String reply = Integer.toString(port);
		response.setContentType("text/plain; charset=UTF-8");
		// Length in chars equals bytes here, because the reply is only ASCII digits.
		response.setContentLength(reply.length());
		PrintWriter out = response.getWriter();
		out.print(reply);
		out.close();
		ReplayPort dport = ReplayPool.getInstance().getPort(port);
		dport.onAllocate();
		
		// 60 applies only when timeout is absent. A present but non-integer value goes through
		// parseIntegerParam and raises a 400.
		int timeout = 60; //default (if not passed in)
		if (request.getParameter("timeout") != null)
			timeout = parseIntegerParam(request, "timeout");
		
		dport.setTimeout(timeout);

	}
	
	
	
	private void doRelease(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		
		ReplayPool.getInstance().release(port);

	}
	
	private void doOffHook(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		
		ReplayPool.getInstance().getPort(port).offHook();
	}
	
	
	private void doHangup(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);

		ReplayPool.getInstance().getPort(port).hangup();
	}
	
	
	private void doStop(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);

		ReplayPool.getInstance().getPort(port).stop();
	}

	private void doClearPL(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);

		// The port is stopped only when getState returns 7; in any other state this command
		// changes nothing.
		ReplayPort dport = ReplayPool.getInstance().getPort(port);
		
		// Stop the stream 
		
		if (dport.getState() == 7)
			dport.stop();
	}
	
	private void doAdd2PL(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		// startedat must match the strict pattern parseDateParam uses, and the file parameter is
		// passed on unchecked.
		Date start = parseDateParam(request, "startedat");
		ReplayPool.getInstance().getPort(port).fetchFile(request.getParameter("file"), start);
		
	}

	private void doPlayFrom(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		Date pp = parseDateParam(request, "playpoint");
		ReplayPort dp = ReplayPool.getInstance().getPort(port);
		
		// Start playing from the given point
		
		dp.start(pp);
	}
	
	
	private void doSetSpeed(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		// speed is parsed as a double, so values such as 0.5 or 2 are accepted; no range is
		// enforced here.
		double pval = parseDoubleParam(request, "speed");
		
		ReplayPool.getInstance().getPort(port).setPlaySpeed(pval);

	}

	private void doDial(HttpServletRequest request) throws ResponseException {
		
		int port = getPort(request);
		String digits = request.getParameter("digits");
		if (digits == null)
			throw new ResponseException(400, "needs digits");
		
		log.debug("dial digits:" + digits);
		
		// The digits are stored in the port's slot before the port dials them.
		dialedDigits[port] = digits;
		
		// This is where we do the dialing
		ReplayPool.getInstance().getPort(port).dial(digits);
	}
	
	
	
	private void doGetState(HttpServletRequest request, HttpServletResponse response) throws ResponseException, IOException {
		
		int port = getPort(request);
		// Replies with the raw state number, for example 7 for the state that clearplaylist stops
		// on.
		int state = ReplayPool.getInstance().getPort(port).getState();
		String reply = Integer.toString(state);
		log.debug("TelState is: " + state);
		response.setContentType("text/plain; charset=UTF-8");
		response.setContentLength(reply.length());
		PrintWriter out = response.getWriter();
		out.print(reply);
		out.close();
	}

	
	private void doGetNumber(HttpServletRequest request, HttpServletResponse response) throws ResponseException, IOException {
		int port = getPort(request);
		
		String digits = ReplayPool.getInstance().getPort(port).getTelephoneNumber();
		
		// Unlike the other replies, this content type names no charset.
		response.setContentType("text/plain");
		response.setContentLength(digits.length());
		PrintWriter out = response.getWriter();
		out.print(digits);
		out.close();
		
	}

	
	private void doGetPosition(HttpServletRequest request, HttpServletResponse response) throws ResponseException, IOException {
		int port = getPort(request);
		// The play point is formatted with the same pattern parseDateParam reads, so a returned
		// position can be sent back as a playfrom playpoint.
		Date d = ReplayPool.getInstance().getPort(port).getCurrentPlayPoint();
		String reply = formatDateResponse(d);
		response.setContentType("text/plain; charset=UTF-8");
		response.setContentLength(reply.length());
		PrintWriter out = response.getWriter();
		out.print(reply);
		out.close();
	}
	
	
	/**
	 * Returns a port index in 0..count-1. With a pool of 4, "4" and "-1" give invalid port number
	 * and "x" gives unreadable port number, all as 400.
	 */
	private int getPort(HttpServletRequest request) throws ResponseException {
		String portStr = request.getParameter("port");
		if (portStr == null)
			throw new ResponseException(400, "missing port number");
		int port;
		try {
			port = Integer.parseInt(portStr);
		}
		catch (NumberFormatException e) {
			throw new ResponseException(400, "unreadable port number");
		}
		if (port < 0 || port >= ReplayPool.getInstance().getCount())
			throw new ResponseException(400, "invalid port number");
		
		return port;
	}
	

	
	/**
	 * A missing parameter gives "missing <name>" and an unparseable one "bad <name>", both as 400.
	 */
	private int parseIntegerParam(HttpServletRequest request, String paramname) throws ResponseException {
		String param = request.getParameter(paramname);
		if (param == null)
			throw new ResponseException(400, "missing " + paramname);
		try {
			int pval = Integer.parseInt(param);
			return pval;
		}
		catch (NumberFormatException e) {
			throw new ResponseException(400, "bad " + paramname);
		}
	}

	/**
	 * Same rules as parseIntegerParam, but accepts any text Double.parseDouble reads, such as
	 * "1.5" or "2e0".
	 */
	private double parseDoubleParam(HttpServletRequest request, String paramname) throws ResponseException {
		String param = request.getParameter(paramname);
		if (param == null)
			throw new ResponseException(400, "missing " + paramname);
		try {
			double pval = Double.parseDouble(param);
			return pval;
		}
		catch (NumberFormatException e) {
			throw new ResponseException(400, "bad " + paramname);
		}
	}
	
	/**
	 * Reads seconds-resolution local times: year-month-day, a literal T, then
	 * hours:minutes:seconds. setLenient(false) rejects out-of-range fields such as month 13
	 * instead of rolling them over. A new format is built per call because SimpleDateFormat
	 * instances are not thread-safe.
	 */
	private Date parseDateParam(HttpServletRequest request, String paramname) throws ResponseException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setLenient(false);
		try {
			Date date = df.parse( request.getParameter(paramname) );
			return date;
		}
		catch (ParseException e) {
			throw new ResponseException(400, "bad date");
		}
	}

	private String formatDateResponse(Date d) { 
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
		}

	/**
	 * Carries the HTTP status for sendError; the 400 initializer is always replaced by the
	 * constructor argument.
	 */
	private class ResponseException extends Exception {
		int status = 400;
		public ResponseException(int status, String s) {
			super(s);
			this.status = status;
		}
	}
}
