package com.velvorix.cscm.engine;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class SocketHelper {

	private static Logger log = Logger.getLogger(SocketHelper.class);
	
	public static final String SOCKETERR = "alarms.url.socket";
	
	public static final int MAXMSG = 8192;			// size of read buffer
	public static final String COMMAND_DELIMITER = "\033";	// delimiter between messages
	public static final String FIELD_DELIMITER = ":";	// delimiter between fields
	public static final String CHARSET_NAME = "UTF-8";	// charset of the socket streams
	
	
	public static final String PARAM_DESC = "DESC";
	public static final String PARAM_PARAM = "PARM";
	public static final String PARAM_STN = "STN";
	public static final String PARAM_SSC = "SSC";
	public static final String PARAM_INUM = "INUM";
	
	/** Format string parameter in the format that ASC likes
	 * @param paramname the parameter name
	 * @param paramvalue parameter value
	 * @return nicely formatted string parameter
	 */
	public static String Parameter(String paramname, String paramvalue) {
		// Null name or value yields an empty string so it can be concatenated without a check.
		if (paramname == null || paramvalue == null)
			return "";

		// Produces " NAME:value:", e.g. Parameter("STN","5") gives " STN:5:".
		StringBuffer sb = new StringBuffer(" ");
		sb.append(paramname);
		sb.append(FIELD_DELIMITER);
		sb.append(paramvalue);
		sb.append(FIELD_DELIMITER);
		
		return sb.toString();
	}
	
	/** Format string parameter in the format that ASC likes, quoting the value
	 * @param paramname the parameter name
	 * @param paramvalue parameter value
	 * @return nicely formatted string parameter
	 */
	public static String QuoteDelimitedParameter(String paramname, String paramvalue) {
		if (paramname == null || paramvalue == null)
			return "";

		StringBuffer sb = new StringBuffer(" ");
		sb.append(paramname);
		sb.append(FIELD_DELIMITER);
		sb.append("\"");
		// Need to expand the parameter for quotes
		for (int i=0; i < paramvalue.length(); i++) {
			// A quote in the value is sent twice, e.g. a"b becomes " NAME:"a""b":".
			if (paramvalue.charAt(i) == '"') {		// double up quotes that need to be sent to ASC
				sb.append("\"");
			}
			sb.append(paramvalue.charAt(i));
		}
		sb.append("\"");
		sb.append(FIELD_DELIMITER);
		
		return sb.toString();
	}
	

	
	private Socket socket;						// Connection to ASC Server
	private InputStreamReader input;
	private OutputStreamWriter output;
	private StringBuffer inqueue = new StringBuffer();	// queue of incoming characters
	private String command;						// Last command received from Server
	private int lastdelimiter;					// position of last delimiter
	private final StringBuffer outqueue = new StringBuffer();			// queue of outgoing commands
	
	private int connectTimeout = 0;				// connection timeout in ms
	private int reconnectTimeout = 0;			// timeout while trying to reconnect
	private int inactivityTimeout = 0;			// inactivity timeout
	private long startedAt = 0;					// last time started trying to make connection
	private boolean haveConnected = false;		// whether established connection
	private long disconnectedAt = 0;			// time disconnected
	private long lastActivityAt = 0;			// time of last activity
	
	private SocketInterface owner;				// Thread owning socket
	
	public SocketHelper(SocketInterface owner) {
		startedAt = System.currentTimeMillis();
		this.owner = owner;
	}

	public SocketHelper(SocketInterface owner, Socket socket) {
		this.socket = socket;
		this.owner = owner;
		startedAt = System.currentTimeMillis();
		lastActivityAt = startedAt;
	}

	public void checkConnectTimeout(SocketInterface sock) {
		// startedAt is set to 0 once fired, so the connect timeout is reported at most once.
		if (!haveConnected && startedAt != 0 && connectTimeout != 0 && System.currentTimeMillis() - startedAt > connectTimeout) {
			startedAt = 0;
			sock.onConnectTimeout();
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void initSocket(Socket socket) throws IOException {
		this.socket = socket;
		// The short read timeout lets readAndWrite return so the owning loop can keep polling and
		// checking timeouts.
		socket.setSoTimeout(100);			// timeout socket after 100ms
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		input = new InputStreamReader(socket.getInputStream(), CHARSET_NAME);
		output = new OutputStreamWriter(socket.getOutputStream(), CHARSET_NAME);
		// Have successfully connected
		haveConnected = true;
	}

	public void checkReconnectTimeout(SocketInterface sock) {
		// Runs only after a disconnect with no new socket; disconnectedAt is cleared so the
		// callback fires once per outage.
		if (reconnectTimeout != 0 && socket == null && disconnectedAt != 0) {
			if (System.currentTimeMillis() - disconnectedAt > reconnectTimeout) {
				disconnectedAt = 0;
				lastActivityAt = 0;
				sock.onReconnectTimeout();
			}
		}
	}
	
	public void checkInactivityTimeout(SocketInterface sock) {
		// lastActivityAt is cleared when fired, so it fires once until activity or a reconnect
		// sets it again.
		if (lastActivityAt != 0 && inactivityTimeout != 0 && socket != null && System.currentTimeMillis() - lastActivityAt > inactivityTimeout) {
			lastActivityAt = 0;
			sock.onInactivityTimeout();
		}
	}

	/** Check if connected
	 * 
	 * @return true if connected to server
	 */
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	
	/** Send a message to the ASC server
	 * Messages cannot contain the delimiter character.
	 * Sending an empty message will result in empty incoming delimited messages
	 * 
	 * @param msg
	 */
	public void send(String msg) {
		synchronized (outqueue) {
			outqueue.append(msg);
			outqueue.append(COMMAND_DELIMITER);
		};
	}
	
	/** Send a message only if connected
	 * @param msg
	 */
	public void sendIfUp(String msg) {
		if (isConnected())
			send(msg);
	}
	
	protected void resetActivity() {
		lastActivityAt = System.currentTimeMillis();
	}

	/** Read and write data
	 * 
	 * @return true if connected
	 * @throws IOException
	 */
	public boolean readAndWrite() throws IOException {
		if (input != null && output != null && isConnected()) {
			// Queued output goes first so a send made since the last pass is not held up behind
			// the 100 ms read timeout.
			transmit();
			// Read incoming messages
			try {
				char [] charbuff = new char[MAXMSG];
				// Blocks at most 100 ms because of the socket timeout set in initSocket; the
				// timeout is caught below as no data.
				int charsin = input.read(charbuff);
				if (charsin > 0) {
					lastActivityAt = System.currentTimeMillis();
					log.debug("Got "+charsin+" chars = "+dumpBytes(charbuff, charsin));
					inqueue.append(charbuff, 0, charsin);
					processIncoming();
					// Send any data triggered by processing incoming
					transmit();
				} else if (charsin == -1) {
					// -1 means the server closed the stream; the exception lets the caller tear
					// the link down.
					throw new IOException("EOF");
				}
			} catch (SocketTimeoutException e) {
				// No data
			}
			return true;
		}
		// Not connected yet
		try {Thread.sleep(1000);} catch (InterruptedException e) {};
		return false;
	}
	
	private void transmit() throws IOException {
		// Send any queued data
		String tosend = null;
		// Swaps the queue out under the lock so senders on other threads are not blocked during
		// the network write.
		synchronized (outqueue) {
			if (outqueue.length() != 0) {
				tosend = outqueue.toString();
				outqueue.setLength(0);
			}
		}
		if (tosend != null) {
			output.write(tosend);
			output.flush();
		}
	}
	
	// Cycle through messages received
	private void processIncoming() {
		int delpos;
		// Splits the queue on the escape character; a partial message stays in inqueue until its
		// delimiter arrives in a later read.
		while ((delpos = inqueue.indexOf(COMMAND_DELIMITER)) != -1) {
			// Found a message
			command = inqueue.substring(0, delpos);
			// Reset per command so getXML and field lookups start from the new command, not the
			// previous one.
			lastdelimiter = 0;
			// Remove command from queue (including terminator)
			inqueue.delete(0, delpos+1);
			log.debug("command="+command);
			owner.processCommand(command);
		}
	}
	
	/** Extract a numeric field from the last command received
	 * 
	 * @param fieldName the name of the field
	 * @return the value or -1 if not found
	 */
	protected int getNumericField(String fieldName) {
		String field = getDelimitedField(fieldName);
		if (field == null)
			return -1;
		try {
			return Integer.parseInt(field);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/** Extract a field from the last command received
	 * 
	 * @param fieldName the name of the field
	 * @return the value or null if not found
	 */
	protected String getDelimitedField(String fieldName) {
		return getDelimitedField(fieldName, 0);
	}
	
	
	/** Extract a field from the last command received
	 * 
	 * @param fieldName the name of the field
	 * @param frompos position to start searching from
	 * @return the value or null if not found
	 */
	protected String getDelimitedField(String fieldName, int frompos) {
		log.debug("Getting field "+fieldName+" from pos= " + frompos);
		try {
			int fieldNameStart = command.indexOf(fieldName, frompos);
			// Rejects a name found with fewer than two characters after it, so there is always a
			// colon and at least one value character to read.
			if (fieldNameStart == -1 || fieldNameStart+fieldName.length()+1 >= command.length()) {
				log.debug("Not found - name not present or nothing after it");
				return null;
			}
			// The colon is searched from the start of the name, so a name that itself contains a
			// colon would cut the value short.
			int startpos = command.indexOf(FIELD_DELIMITER, fieldNameStart);
			if (startpos == -1 || startpos > command.length() -1) {
				log.debug("Rejected - colon not present or nothing after it");
				return null;
			}
			startpos++;	// move beyond colon
			// allow for quoted strings to allow colons to be included within the string
			String firstchar = command.substring(startpos, startpos+1);
			int endpos;
			// A value opening with a quote runs to the next lone quote, so colons inside it are
			// kept; a doubled quote is skipped two characters at a time and does not end the
			// value.
			if (firstchar.equals("\"")) {
				startpos++;	// move beyond start quote
				// look for another quote delimiter - unless this is quoted too i.e. ""
				int lastpos = startpos;
				while (true) {
					int closequotepos = endpos = command.indexOf("\"", lastpos);
					if (endpos == -1) {
						log.debug("Rejected - quotes not closed");
						return null;	// no valid quote
					}
					// This is a valid end quote unless the next char is a quote too i.e. ""
					if (closequotepos+1 < command.length() && command.charAt(closequotepos+1) == '"') {
						lastpos = closequotepos+2;
					} else {
						break;		// valid quote
					}
				}
			} else endpos = command.indexOf(FIELD_DELIMITER, startpos);
			// For a quoted value endpos is the closing quote, not a colon, so it is never -1 here
			// and lastdelimiter points at that quote.
			if (endpos == -1)	// No closing colon, take it to the end of the String
				endpos = command.length();
			// Remember last delimiter so I can pick up any XML content
			// Only remember it if it is greatest so far
			if (endpos > lastdelimiter)
				lastdelimiter = endpos;
			// now filter out any double quotes
			StringBuffer contents = new StringBuffer();
			boolean escaped = false;
			// Strips the quotes: a lone quote is dropped and sets escaped, so the second of a pair
			// is kept. Example: "a""b" yields a"b.
			for (int i=startpos; i < endpos; i++) {
				char thischar = command.charAt(i);
				// allow for double quotes - escapes a quote
				if (thischar == '"' && !escaped) {
					// This could be an escaped quote 
					if (thischar == '"')
						escaped = true;
					continue;
				}
				contents.append(thischar);
				escaped = false;
			}
			return contents.toString();
		} catch (Exception e) {
			log.debug("Exception parsing field "+e.getMessage());
		}
		
		return null;
	}
	
	/** Test whether a field starts close to the given position
	 * 
	 * @param fieldName the name of the delimited field
	 * @param frompos current position
	 * @return true if the field starts within 3 characters of frompos
	 */
	protected boolean isNextDelimitedField(String fieldName, int frompos) {
		log.debug("Testing if next field is "+fieldName+" from pos="+frompos);
		int fieldNameStart = command.indexOf(fieldName, frompos);
		// True only when the name begins 0 to 3 characters after frompos, which allows for the
		// space and delimiters between fields.
		return fieldNameStart >= frompos && fieldNameStart <= frompos+3;
	}

	/** Return the rest of the command after the last field read, which should be XML
	 * 
	 * @return the trimmed remainder of the command or null on error
	 */
	protected String getXML() {
		try {
			// Skips the character at lastdelimiter; with no field read yet, lastdelimiter is 0 and
			// the first character is dropped.
			return command.substring(lastdelimiter+1).trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	protected int getLastDelimiter() {
		return lastdelimiter;
	}
	
	
	/** attemptToDisconnect cleanly by sending a bye message to the server and making sure all messages are sent.
	 *  No incoming messages are processed.
	 */
	protected void sendBYEandShutdown() {
		// Send bye message
		if (isConnected()) {
			send("1 BYE");
			try {
				transmit();
			} catch (IOException e) {
				log.error("IOException sending BYE "+e.getMessage());
			}
		}
		
		shutdownSocket();
	}
	
	/** Shutdown the socket after any error
	 * 
	 */
	protected void shutdownSocket() {
		// Just close socket down
		if (isConnected()) {
			try {
				// disconnectedAt is set only if the socket was still connected, which starts the
				// reconnect timeout.
				disconnectedAt = System.currentTimeMillis();
				socket.close();
			} catch (IOException e) {
				log.error("IOException shutting down socket "+e.getMessage());
			}
		}
		// Fields are cleared even if close failed, so isLinkUp and readAndWrite see the link as
		// down.
		input = null;
		output = null;
		socket = null;
	}
	
	
	/** dump a byte array as ASCII on a single line
	 * 
	 * @param bytes
	 * @param length	number of characters to use
	 * @return ASCII version of bytes
	 */
	private String dumpBytes(char [] bytes, int length) {
		StringBuffer sb = new StringBuffer(length);
		for (int i=0; i < length; i++) {
			char b = bytes[i];
			// Control and non-ASCII characters are shown as dots to keep the log on one line.
			if (b < 32 || b > 127) b = '.';
			sb.append(b);
		}
		return sb.toString();
	}

	
	/**
	 * @param connectTimeout The connectTimeout to set in seconds.
	 */
	public void setConnectTimeout(int connectTimeout) {
		// Seconds are stored as milliseconds; 0 turns the timeout off.
		this.connectTimeout = connectTimeout * 1000;
	}

	
	/**
	 * @param reconnectTimeout The reconnectTimeout to set in seconds.
	 */
	public void setReconnectTimeout(int reconnectTimeout) {
		this.reconnectTimeout = reconnectTimeout * 1000;
	}

	
	/**
	 * @param inactivityTimeout The inactivityTimeout to set in seconds.
	 */
	public void setInactivityTimeout(int inactivityTimeout) {
		this.inactivityTimeout = inactivityTimeout * 1000;
	}
	/**
	 * @return true if a socket is present
	 */
	public boolean isLinkUp() {
		return socket != null;
	}
}
