/*
 * Holds the details of one call recording (times, type, service, call id, direction, owners,
 * parties, tag data and GUIDs) and moves them between memory, an XML file and a CSV line. Static
 * factories keep a weakly referenced registry keyed by inum, so callers asking for the same inum
 * share one live instance while it is reachable. getRec loads the XML file through parse and the
 * nested Handler, and write saves xmlcontents back to the same file. Tag data arrives through
 * addUnifyData or the taglist element, is stored in callinfo under the guids lock, and is pushed
 * to each registered GUID through EQConnectThread.
 */
package com.velvorix.cscm.calldetails;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.util.xml.ParsingHandler;
import com.verint.sfi.SecureInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Recording {
	
	private static Logger log = Logger.getLogger(Recording.class);

	/**
	 * Shared pattern that is identical to the one the Handler and setEndTime(String) parse with,
	 * so timestamps written by xmlcontents can be read back.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");

	/**
	 * SimpleDateFormat keeps internal state and is not thread-safe, so every use of the shared
	 * instance is serialized on it.
	 */
	private static String formatDate(java.util.Date d) {
		synchronized (dateFormat) {
			return dateFormat.format(d);
		}
	}

	/**
	 * Registry of live non-temporary recordings, keyed by inum. Weak references let an unused
	 * recording be collected; finalize then drops its entry. All access locks the map itself.
	 */
	private static final HashMap<Long,WeakReference<Recording>> activerecs = new HashMap<Long,WeakReference<Recording>>(400);
	/**
	 * Always builds a fresh non-temporary recording without reading any file and registers it,
	 * replacing whatever entry the inum had before.
	 */
	public static Recording getNewRec(long num) {
		Recording currentrec;
		synchronized (activerecs) {
			currentrec = new Recording ();
			currentrec.temporary = false;
			currentrec.setInum(num);
			activerecs.put(num,new WeakReference<Recording>(currentrec));
		}
		return currentrec;
	}
	/**
	 * Returns null both when the inum was never registered and when its recording has already been
	 * collected.
	 */
	public static Recording getActiveRec(long num) {
		Recording currentrec;
		synchronized (activerecs) {
			WeakReference<Recording> rec = activerecs.get(num);
			currentrec = (rec == null ? null : rec.get());
		}
		return currentrec;
	}
	/**
	 * Returns null for an inum that Recorder does not report as local. Otherwise it reuses the
	 * live instance or loads one from the inum's XML file. The entry is re-put in both cases.
	 * Holding the registry lock across the load stops two callers from loading the same inum
	 * twice; getActiveRec takes the same lock again, which is allowed because Java monitors are
	 * reentrant.
	 */
	public static Recording getRec(long num) throws IOException, ParseException {
		if (!Recorder.isINumLocal(num)) {
			return null;
		}
		synchronized (activerecs) {
			Recording currentrec = getActiveRec(num);
			if (currentrec == null) {
				currentrec = new Recording(num);
			}
			activerecs.put(num,new WeakReference<Recording>(currentrec));
			return currentrec;
		}
	}
	/**
	 * Temporary recordings are never registered and keep inum 0, so write ignores them.
	 */
	public static Recording getTemporaryRec() {
		return new Recording();
	}
	/**
	 * Ordered keywords for getRecordingTypeEnum; the position of the first keyword found in the
	 * recording type is the returned code.
	 */
	public static final String recmodeshorts[] = {
		"ondemand",
		"meeting",
		"stnbulk",
		"stnexec",
		"quality",
		"unify"
		};
	
	
	public static final String FIELD_RECORDING = "recording";
	public static final String FIELD_DATAFORMAT = "dataformat";
	public static final String FIELD_STARTTIME = "starttime";
	public static final String FIELD_ENDTIME = "endtime";
	public static final String FIELD_MASKSTART = "maskstart";
	public static final String FIELD_MASKSTOP = "maskstop";
	public static final String FIELD_NOSTART = "nostart";
	public static final String FIELD_NOEND = "noend";
	public static final String FIELD_RECORDINGTYPE = "recordingtype";
	public static final String FIELD_RECORDINGLINE = "recordingline";
	public static final String FIELD_SERVICENAME = "servicename";
	public static final String FIELD_SERVICENUMBER = "servicenumber";
	public static final String FIELD_UCID = "callid";
	public static final String FIELD_DIRECTION = "calldirection";
	public static final String FIELD_FILENAME = "filename";
	public static final String FIELD_CALLPARTY = "callparty";
	public static final String FIELD_OTHERINUM = "otherinum";
	public static final String FIELD_RECORDINGOWNERS = "recordingowners";
	public static final String FIELD_SUB_RECORDINGOWNER = "recordingowner";
	public static final String FIELD_PARTIES = "parties";
	public static final String FIELD_SUB_PARTY = "party";
	public static final String FIELD_SUB_ID = "id";
	public static final String FIELD_SUB_NUMBER = "number";
	public static final String FIELD_SUB_NAME = "name";
	public static final String FIELD_SUB_AGENTID = "agentid";
	public static final String FIELD_SUB_AGENTNAME = "agentname";
	public static final String FIELD_SUB_PSTARTTIME = "pstarttime";
	public static final String FIELD_SUB_PENDTIME = "pendtime";
	public static final String FIELD_UNIFY = "taglist";
	public static final String FIELD_DELIBERATEBREAK = "deliberatebreak";
	public static final String FIELD_GUIDS = "guids";
	public static final String FIELD_GUID = "guid";
	
	/**
	 * True only for instances made by the no-argument constructor; finalize uses it to skip the
	 * registry.
	 */
	private boolean temporary=false;
	private long inum;
	private long otherinum = 0;
	private int callparty = 1;
	private String recordedBy;
	private java.util.Date startTime;
	private java.util.Date endTime;
	private String recordingType;
	private String serviceName;
	private String serviceNumber;
	private UCID universalcallid;
	/**
	 * Default direction until it is set or parsed; it matches CALL_DIRECTION_INCOMING_STRING.
	 */
	private String callDirection="Incoming";
	private String fileName;

	private boolean noStart;
	private boolean noEnd;

	private boolean unifybroke=false;
	
	/**
	 * Raw tag XML fragments, appended as they arrive; also serves as the lock for addUnifyData.
	 */
	private final StringBuffer unifyData = new StringBuffer();
	private final ArrayList<String> guids = new ArrayList<String>();
	/**
	 * Tag name to value map; it is only read or written while holding the guids lock.
	 */
	private final HashMap<String,String> callinfo = new HashMap<String,String>();

	private final ArrayList<MaskSet> masks = new ArrayList<MaskSet>(); 

	/**
	 * Insertion order is kept, so the first owner added is the one getFirstOwner returns;
	 * duplicate owners are ignored.
	 */
	private final Set<String> owners = new LinkedHashSet<String>();
	
	/**
	 * Parties keyed by number, in the order each number was first added.
	 */
	private final Map<String,RecordingParty> parties = new LinkedHashMap<String,RecordingParty>();

	/**
	 * Formats a packed id as decimal groups: bits 48 to 62, then bits 32 to 47 padded to five
	 * digits, then the low 32 bits padded to ten digits. For (1L<<48)|(2L<<32)|3 the result is "1"
	 * + "00002" + "0000000003" = "1000020000000003". Null input gives null.
	 */
	public static String formatUCID (Long ucid)
	{
		if (ucid != null) 
		{
			long g1 = (ucid >> 48) & 0x7fff;
			long g2 = (ucid >> 32) & 0xffff;
			long g3 = (ucid & 0xffffffffL);
			NumberFormat df5 = new DecimalFormat("00000");
			NumberFormat df10 = new DecimalFormat("0000000000");
			StringBuffer ucidstr = new StringBuffer(22);
			ucidstr.append(g1);
			ucidstr.append(df5.format(g2));
			ucidstr.append(df10.format(g3));
			return ucidstr.toString();
		} 
		else
		{
			return null;
		}
	}

	private Recording() {
		// make temporary recording
		temporary=true;
		inum = 0;
	}
	/**
	 * Loads an existing recording from the XML file the recorder's file store builds for this
	 * inum; I/O and parse errors propagate to getRec.
	 */
	private Recording(long num) throws IOException, ParseException {
		inum = num;
		File xmlfile = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum,".xml");
		parse(new FileInputStream(xmlfile));
	}
	/**
	 * Removes the registry entry once a non-temporary recording is collected, under the same lock
	 * getRec uses.
	 */
	protected void finalize() throws Throwable {
		synchronized (activerecs) {
			super.finalize();
			if (!temporary) {
				activerecs.remove(new Long(inum));
			}
		}
	}
	/**
	 * @return Returns the inum.
	 */
	public long getInum() {
		return inum;
	}
	/**
	 * @param num The inum to set.
	 */
	public void setInum(long num) {
		inum = num;
	}

	public boolean isUnifybroke() {
		return unifybroke;
	}
	public void setUnifybroke(boolean unifybroke) {
		this.unifybroke = unifybroke;
	}
	/**
	 * @param recordingline The recordingline to set.
	 */
	public void setRecordedBy(String recordingline) {
		this.recordedBy = recordingline;
	}
	

	public int numOwners () {
		int s;
		synchronized (owners) {
			s = owners.size();
		}
		return s;
	}

	/**
	 * @return Returns the owners.
	 */
	public String[] getOwners() {
		String[] s;
		synchronized (owners) {
			s = owners.toArray(new String[owners.size()]);
		}
		return s;
	}

	/**
	 * @return Returns the first owner of this recording.
	 */
	public String getFirstOwner()
	{
        // Guards the empty case so that indexing element 0 below cannot fail.
        if (numOwners() == 0)
            return null;

		return getOwners()[0];
	}

	public void addOwner(String o) {
		synchronized (owners) {
			owners.add(o);
		}
	}

	/**
	 * @param b The owners to set only if no owner was already added.
	 */
	public void addBackupOwner(String b) {	
		synchronized (owners) {
			if (owners.size() == 0) {
				owners.add(b);
			}
		}
	}

	/**
	 * @return Returns the Recording Parties
	 */
	public RecordingParty[] getParties() {
		RecordingParty[] t;
		synchronized (parties) {
			t = parties.values().toArray(new RecordingParty[parties.size()]);
		}
		return t;
	}

	/**
	 * Adds a party with the given number and name.
	 */
	public void addParty(String number, String name) {
		addParty(new RecordingParty(number,name));
	}

	/**
	 * Entries are keyed by party number. When the number is already present, the new party first
	 * takes in the stored one through merge and then replaces it; a LinkedHashMap keeps the
	 * position the number first had.
	 */
	public void addParty(RecordingParty r) {
		synchronized (parties) {
			String num = r.getNumber();
			RecordingParty existing = parties.get(num);
			if (existing != null) {
				r.merge(existing);
			}
			parties.put(num,r);
		}
	}

	/**
	 * Null or empty data is ignored. The fragment is wrapped in an outer element so that several
	 * top-level tags can be parsed as one document, and UnifyParser copies each tag into callinfo.
	 * A parse failure is only logged and the text is still appended. The current callinfo is then
	 * sent to every GUID already registered. The lock order here is unifyData, then guids.
	 */
	public void addUnifyData (String data) {
		if (data == null || data.length() == 0) return;

		synchronized (unifyData) {
			// parse XML data to check its valid
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				SAXParser parser = factory.newSAXParser();

				StringBuffer sb = new StringBuffer();
				sb.append("<outer>");
				sb.append(data);
				sb.append("</outer>");
				parser.parse(new ByteArrayInputStream(sb.toString().getBytes()),
						new UnifyParser());
			} catch (Exception e) {
				log.warn("Cannot parse Unify xml: "+data);
			}
			
			unifyData.append(data);
			
			String[] currentguids;
			HashMap<String,String> currentudfs;
			// Snapshots both the GUID list and the tag map under one lock so that the sends below
			// use a consistent pair.
			synchronized (guids) {
				currentguids = getGUIDs();
				currentudfs = getCallinfo();
			}
			for (String currentguid : currentguids) {
				EQConnectThread.getInstance().sendUDFs(currentguid, currentudfs);
			}
		}
	}


	/**
	 * @return Returns the startTime.
	 */
	public java.util.Date getStartTime() {
		return startTime;
	}
	/**
	 * @param starttime The startTime to set.
	 */
	public void setStartTime(java.util.Date starttime) {
		this.startTime = starttime;
	}

	/**
	 * @return Returns the endTime.
	 */
	public java.util.Date getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime The endTime to set.
	 */
	public void setEndTime(java.util.Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Parses with the same pattern as the XML timestamps. On failure the stack trace is printed
	 * and endTime keeps its previous value.
	 */
	public void setEndTime(String datestring) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
		try {
			endTime = sdf.parse(datestring);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMask(boolean start) {
		masks.add(new MaskSet(start));
	}
	/**
	 * Elapsed seconds; both times must be set. A start at 1000 ms and an end at 3500 ms give 2.5.
	 */
	public float getDuration() {
		return (getEndTime().getTime() - getStartTime().getTime()) / 1000F;
	}

	/**
	 * @return Returns the noStart.
	 */
	public boolean isNoStart() {
		return noStart;
	}
	/**
	 * @param noStart The noStart to set.
	 */
	public void setNoStart(boolean noStart) {
		this.noStart = noStart;
	}
	/**
	 * @return Returns the noEnd.
	 */
	public boolean isNoEnd() {
		return noEnd;
	}
	/**
	 * @param noEnd The noEnd to set.
	 */
	public void setNoEnd(boolean noEnd) {
		this.noEnd = noEnd;
	}
	/**
	 * @return Returns the recordingType.
	 */
	public String getRecordingType() {
		return recordingType;
	}
	/**
	 * @param recordingType The recordingType to set.
	 */
	public void setRecordingType(String recordingType) {
		this.recordingType = recordingType;
	}
	/**
	 * Returns the index of the first recmodeshorts keyword contained in the type, or -1 if none is
	 * found. For example, "stnexec-x" gives 3. The recording type must be non-null.
	 */
	public int getRecordingTypeEnum() {
		String t = getRecordingType();
		for (int i = 0; i < recmodeshorts.length; i++) {
			if (t.indexOf(recmodeshorts[i]) != -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return Returns the serviceName.
	 */
	public String getServiceName() {
		// An empty service name is reported as null, so xmlcontents writes an empty element and
		// csvSummary writes an empty field.
		if (serviceName != null && serviceName.length() == 0) return null;
		return serviceName;
	}
	/**
	 * @param serviceName The serviceName to set.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return Returns the serviceNumber.
	 */
	public String getServiceNumber() {
		if (serviceNumber != null && serviceNumber.length() == 0) return null;
		return serviceNumber;
	}
	/**
	 * @param serviceNumber The serviceNumber to set.
	 */
	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	/**
	 * @return Returns the serviceNameNumber.
	 */
	public String getServiceNameNumber() {
		// Combines the number and the name as "number (name)", for example "100 (Sales)"; it falls
		// back to whichever one is present, or null.
		if (getServiceNumber() != null) {
			if (getServiceName() != null) {
				return getServiceNumber() + " ("+getServiceName()+")";
			} else {
				return getServiceNumber();
			}
		} else if (getServiceName() != null) {
			return getServiceName();
		} else {
			return null;
		}
	}

	/**
	 * @return Returns the uniquecallid.
	 */
	public UCID getUniversalcallid() {
		return universalcallid;
	}
	/**
	 * @param uniquecallid The uniquecallid to set.
	 */
	public void setUniversalcallid(UCID uniquecallid) {
		this.universalcallid = uniquecallid;
	}
	/**
	 * @return Returns the callDirection.
	 */
	public String getCallDirection() {
		return callDirection;
	}
	
	public void setIncoming(boolean incoming) {
		this.callDirection = incoming ? CALL_DIRECTION_INCOMING_STRING : CALL_DIRECTION_OUTGOING_STRING;
	}

	/**
	 * @param callDirection The callDirection to set.
	 */
	public void setCallDirection(String callDirection) {
		this.callDirection = callDirection;
	}

	public static final int CALL_DIRECTION_INCOMING = 1;
	public static final int CALL_DIRECTION_OUTGOING = 2;
	public static final int CALL_DIRECTION_INTERNAL = 3;
	public static final String CALL_DIRECTION_INCOMING_STRING = "Incoming";
	public static final String CALL_DIRECTION_OUTGOING_STRING = "Outgoing";
	public static final String CALL_DIRECTION_INTERNAL_STRING = "Internal";
	/**
	 * Case-insensitive match against the three direction strings; any other value maps to 0. The
	 * direction must be non-null.
	 */
	public int getCallDirectionEnum() {
		if (getCallDirection().equalsIgnoreCase(CALL_DIRECTION_INCOMING_STRING)) {
			return CALL_DIRECTION_INCOMING;
		}
		if (getCallDirection().equalsIgnoreCase(CALL_DIRECTION_OUTGOING_STRING)) {
			return CALL_DIRECTION_OUTGOING;
		}
		if (getCallDirection().equalsIgnoreCase(CALL_DIRECTION_INTERNAL_STRING)) {
			return CALL_DIRECTION_INTERNAL;
		}
		return 0;
	}

	/**
	 * @return Returns the fileName.
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName The fileName to set.
	 */
	public void setFileName(String fileName) {
		log.debug("Setting filename to "+fileName);
		this.fileName = fileName;
	}
	/**
	 * Returns a copy taken under the guids lock, so callers can read it while tag updates
	 * continue.
	 */
	public HashMap<String,String> getCallinfo() {
		synchronized (guids) {
			return new HashMap<String,String>(callinfo);
		}
	}

	/**
	 * Copies another recording's owners (the set drops duplicates) and appends its raw tag text.
	 * The text is not parsed here, so callinfo is not updated and no tag data is sent.
	 */
	public void rippleFrom(Recording rec) {
		// get owners and ripple backup data
		String[] o = rec.getOwners();
		for (int i = 0; i < o.length; i++) {
			addOwner(o[i]);
		}
		unifyData.append(rec.getUnifyData());		
	}
	public String getUnifyData () {
		return unifyData.toString();
	}
	/**
	 * Null is ignored, and repeated GUIDs are kept as separate entries. With markinuse set, the
	 * current tag map is sent to that GUID straight away. The Handler passes false, so loading a
	 * file sends nothing.
	 */
	public void setGUID(String guid, boolean markinuse) {
		if (guid != null) {
			synchronized (guids) {
				guids.add(guid);
				
				if (markinuse) {
					EQConnectThread.getInstance().sendUDFs(guid, getCallinfo());
				}
			}
		}
	}
	public String[] getGUIDs() {
		String[] g;
		synchronized (guids) {
			g = guids.toArray(new String[guids.size()]);
		}
		return g;
	}

	/**
	 * Wraps the stream in SecureInputStream, then runs the Handler over it. Parser setup and SAX
	 * errors become a ParseException with offset 0; I/O errors propagate unchanged.
	 */
	public void parse (InputStream datastream) throws ParseException, IOException {

		datastream = new SecureInputStream(datastream);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			SAXParser parser = factory.newSAXParser();
			parser.parse(datastream, new Handler());
			datastream.close();
		}
		catch (ParserConfigurationException e)
		{
			throw new ParseException(e.getMessage(),0);
		}
		catch (SAXException e)
		{
			throw new ParseException(e.getMessage(),0);
		}
	}


	/**
	 * Maps elements to fields by local name. Inside taglist every child element's body is stored
	 * in callinfo under that child's name. A party element opens a new RecordingParty that its
	 * sub-elements fill in and that is added when the party closes.
	 */
	protected class Handler extends ParsingHandler {

		private RecordingParty currentRecordingParty;
		private boolean inCTI=false;
		private String currentCTIName;

		public Handler () {
			// Same pattern as the shared dateFormat, so files written by xmlcontents parse back.
			setDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
		}

		public void startElement(String namespaceURI, String localName, String rawName,Attributes atts) throws SAXException {

			startCollecting();
			// Once taglist has opened, all nested element names are treated as tag names and not
			// as recording fields.
			if (inCTI) {
				currentCTIName = localName;
			} else if (localName.equals(FIELD_SUB_PARTY)) {
				currentRecordingParty = new RecordingParty();
			} else if (localName.equals(FIELD_UNIFY)) {
				inCTI = true;
			}
		}


		/**
		 * Receive notification of the end of an element.
		 */
		public void endElement(String namespaceURI, String localName,
				String rawName) throws SAXException
		{
			// Only the closing taglist element leaves tag mode; any other element closing inside
			// it stores its body under the most recently opened tag name.
			if (inCTI) {
				if (localName.equals(FIELD_UNIFY)) {
					inCTI = false;
				} else {
					synchronized (guids) {
						callinfo.put(currentCTIName, getBody());
					}
				}
			} else if (localName.equals(FIELD_STARTTIME)) {
				startTime = parseBodyDate();
			} else if (localName.equals(FIELD_ENDTIME)) {
				endTime = parseBodyDate();
			} else if (localName.equals(FIELD_SUB_PSTARTTIME)) {
				// Party time and detail fields assume a party element is open; at that point
				// currentRecordingParty holds the object being filled.
				currentRecordingParty.setStartTime(parseBodyDate());
			} else if (localName.equals(FIELD_SUB_PENDTIME)) {
				currentRecordingParty.setEndTime(parseBodyDate());
			} else if (localName.equals(FIELD_RECORDINGTYPE)) {
				recordingType = getBody();
			} else if (localName.equals(FIELD_SERVICENAME)) {
				serviceName = getBody();
			} else if (localName.equals(FIELD_SERVICENUMBER)) {
				serviceNumber = getBody();
			} else if (localName.equals(FIELD_UCID)) {
				universalcallid = new UCID(parseBodyLong());
			} else if (localName.equals(FIELD_DIRECTION)) {
				callDirection = getBody();
			} else if (localName.equals(FIELD_FILENAME)) {
				fileName = getBody();
			} else if (localName.equals(FIELD_CALLPARTY)) {
				callparty = parseBodyInt();
			} else if (localName.equals(FIELD_OTHERINUM)) {
				otherinum = parseBodyLong();
			} else if (localName.equals(FIELD_DELIBERATEBREAK)) {
				// Only the value 1 marks a deliberate break, matching the "1"/"0" that xmlcontents
				// writes.
				unifybroke = (parseBodyInt() == 1);
			} else if (localName.equals(FIELD_SUB_RECORDINGOWNER)) {
				owners.add(getBody());
			} else if (localName.equals(FIELD_SUB_NUMBER)) {
				currentRecordingParty.setNumber(getBody());
			} else if (localName.equals(FIELD_SUB_NAME)) {
				currentRecordingParty.setName(getBody());
			} else if (localName.equals(FIELD_SUB_AGENTID)) {
				currentRecordingParty.setAgentId(getBody());
			} else if (localName.equals(FIELD_SUB_AGENTNAME)) {
				currentRecordingParty.setAgentName(getBody());
			} else if (localName.equals(FIELD_NOSTART)) {
				noStart = Boolean.parseBoolean(getBody());
			} else if (localName.equals(FIELD_NOEND)) {
				noEnd = Boolean.parseBoolean(getBody());
			} else if (localName.equals(FIELD_SUB_PARTY)) {
				addParty(currentRecordingParty);
			} else if (localName.equals(FIELD_GUID)) {
				// Matched wherever it appears, which covers guid elements that xmlcontents writes
				// next to the guids element and not inside it.
				setGUID(getBody(), false);
			}
		}

	}

	/**
	 * Stores every element's body in callinfo under the name of the most recently opened element,
	 * for tag fragments passed to addUnifyData.
	 */
	private class UnifyParser extends ParsingHandler {
		private String currentCTIName;
		public void startElement(String namespaceURI, String localName, String rawName,
				Attributes atts) throws SAXException {

			startCollecting();
			currentCTIName = localName;
		}
		public void endElement(String namespaceURI, String localName,
				String rawName) throws SAXException
				{
			synchronized (guids) {
				callinfo.put(currentCTIName,getBody());
			}
				}
	}

	private void addxmlfield(StringBuffer buff, String name, String value) {
		addxmlfield(buff,name,value,false);
	}
	/**
	 * Writes <name>value</name> plus a newline; null is written as an empty element. Unless
	 * nowipeescapes is set, the five XML special characters are escaped, so "a<b" becomes
	 * "a&lt;b". Raw mode is for text that was already escaped.
	 */
	private void addxmlfield(StringBuffer buff, String name, String value, boolean nowipeescapes) {
		if (value == null) value = "";
		StringBuffer tv = new StringBuffer(value.length());
		if (nowipeescapes) {
			tv.append(value);
		} else {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
				case '<' :
					tv.append("&lt;");
					break;
				case '>' :
					tv.append("&gt;");
					break;
				case '"' :
					tv.append("&quot;");
					break;
				case '\'' :
					tv.append("&apos;");
					break;
				case '&' :
					tv.append("&amp;");
					break;
				default:
					tv.append(c);
					break;
				}
			}
		}
		buff.append("<");
		buff.append(name);
		buff.append(">");
		buff.append(tv);
		buff.append("</");
		buff.append(name);
		buff.append(">\n");
	}
	/**
	 * Serializes the recording into the document format the Handler reads. The start time must be
	 * set; the end time and the call id are written only when present. dataformat, recordingline
	 * and the mask entries are written, but the Handler has no branch for them, so parse does not
	 * restore them.
	 */
	public String xmlcontents() 
	{
		StringBuffer xml = new StringBuffer ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<recording>\n");
		addxmlfield (xml, FIELD_DATAFORMAT,"audio");
		addxmlfield (xml, FIELD_STARTTIME,formatDate(getStartTime()));
		if (getEndTime() != null) {
			addxmlfield (xml, FIELD_ENDTIME,formatDate(getEndTime()));
		}
		addxmlfield (xml, FIELD_NOSTART,Boolean.toString(noStart));
		addxmlfield (xml, FIELD_NOEND,Boolean.toString(noEnd));
		addxmlfield (xml, FIELD_RECORDINGTYPE,getRecordingType());
		addxmlfield (xml, FIELD_RECORDINGLINE,recordedBy);
		addxmlfield (xml, FIELD_SERVICENAME,getServiceName());
		addxmlfield (xml, FIELD_SERVICENUMBER,getServiceNumber());
		addxmlfield (xml, FIELD_DELIBERATEBREAK,unifybroke ? "1" : "0");
		if (getUniversalcallid() != null) {
			addxmlfield (xml, FIELD_UCID,getUniversalcallid().toRawString());
		}
		addxmlfield (xml, FIELD_DIRECTION,getCallDirection());
		addxmlfield (xml, FIELD_FILENAME,getFileName());
		addxmlfield (xml, FIELD_OTHERINUM,Long.toString(getOtherInum()));
		addxmlfield (xml, FIELD_CALLPARTY,Integer.toString(getCallParty()));
		// Each tag is escaped on its own, and the assembled list is then inserted unescaped so
		// that its markup survives.
		StringBuffer tagList = new StringBuffer();
		synchronized (guids) {
			for (Iterator<String> i = callinfo.keySet().iterator(); i.hasNext();) {
				String name = i.next();
				String value = callinfo.get(name);
				addxmlfield(tagList, name, value);
			}
		}
		if (tagList.length() > 0) {
			addxmlfield(xml,FIELD_UNIFY,tagList.toString(),true);
		}

		xml.append("<");
		xml.append(FIELD_RECORDINGOWNERS);
		xml.append(">\n");
		String[] own = getOwners();
		// With no owners, recordedBy is written as the single owner.
		if (own.length > 0) {
			for (int i = 0; i < own.length; i++) {
				addxmlfield (xml, FIELD_SUB_RECORDINGOWNER,own[i]);
			}
		} else {
			addxmlfield (xml, FIELD_SUB_RECORDINGOWNER,recordedBy);
		}
		xml.append("</");
		xml.append(FIELD_RECORDINGOWNERS);
		xml.append(">\n");
		xml.append("<");
		xml.append(FIELD_PARTIES);
		xml.append(">\n");
		RecordingParty[] recparties = getParties();
		for (int i = 0; i < recparties.length; i++) {
			RecordingParty p = recparties[i];
			xml.append("<");
			xml.append(FIELD_SUB_PARTY);
			xml.append(" ");
			xml.append(FIELD_SUB_ID);
			xml.append("=\"");
			// Party ids are 1-based positions in insertion order; the Handler does not read them
			// back.
			xml.append(Integer.toString(i+1));
			xml.append("\">\n");
			if (p.getNumber() != null) {
				addxmlfield (xml, FIELD_SUB_NUMBER,p.getNumber());
			}
			if (p.getName() != null) {
				addxmlfield (xml, FIELD_SUB_NAME,p.getName());
			}
			if (p.getAgentId() != null) {
				addxmlfield (xml, FIELD_SUB_AGENTID,p.getAgentId());
			}
			if (p.getAgentName() != null) {
				addxmlfield (xml, FIELD_SUB_AGENTNAME,p.getAgentName());
			}
			if (p.getStartTime() != null) {
				addxmlfield (xml, FIELD_SUB_PSTARTTIME,formatDate(p.getStartTime()));
			}
			if (p.getEndTime() != null) {
				addxmlfield (xml, FIELD_SUB_PENDTIME,formatDate(p.getEndTime()));
			}
			xml.append("</");
			xml.append(FIELD_SUB_PARTY);
			xml.append(">\n");
		}
		xml.append("</");
		xml.append(FIELD_PARTIES);
		xml.append(">\n");

		// The guids element is closed at once, and each guid follows it as a sibling.
		xml.append("<");
		xml.append(FIELD_GUIDS);
		xml.append(">\n");
		xml.append("</");
		xml.append(FIELD_GUIDS);
		xml.append(">\n");
		synchronized (guids) {
			for (Iterator<String> i = guids.iterator(); i.hasNext();) {
				String guid = i.next();
				addxmlfield(xml,FIELD_GUID,guid);
			}
		}

		synchronized (masks) {
			for (Iterator<MaskSet> i = masks.iterator(); i.hasNext();) {
				MaskSet m = i.next();
				// Each mask entry records the time setMask was called: maskstart when it opened a
				// mask, maskstop when it closed one.
				addxmlfield (xml, m.isSet() ? FIELD_MASKSTART : FIELD_MASKSTOP,formatDate(m.getD()));
			}
		}
		xml.append("</recording>\n");
		return xml.toString();
	}

	/**
	 * Builds one CSV row of 30 fields: inum, start, end, duration, service name, service number,
	 * call id, all owners joined with commas into one field, agent id, agent name, then number and
	 * name for up to 10 parties. Missing parties are padded with empty fields and any beyond the
	 * tenth are dropped. Both times must be set.
	 */
	public String csvSummary() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		addCSVField(sb,Long.toString(inum));
		addCSVField(sb,df.format(getStartTime()));
		addCSVField(sb,df.format(getEndTime()));
		addCSVField(sb,Float.toString(getDuration()));
		// add service name and number if we have it
		addCSVField(sb,getServiceName());
		addCSVField(sb,getServiceNumber());
		UCID ucid = getUniversalcallid();
		String u = ucid != null ? ucid.toString() : "";
		addCSVField(sb,u);

		String[] owners = getOwners();
		if (owners.length > 0) {
			StringBuffer osb = new StringBuffer();
			for (int i = 0; i < owners.length; i++) {
				if (osb.length() > 0) {
					osb.append(',');
				}
				osb.append(owners[i]);
			}
			addCSVField(sb,osb.toString());
		} else {
			addCSVField(sb,null);
		}

		RecordingParty[] parties = getParties();
		String agentname = null, agentid = null;
		int i;
		// When several parties carry an agent id or name, the last one in order wins.
		for (i = 0; i < parties.length; i++) {
			if (parties[i].getAgentId() != null) {
				agentid = parties[i].getAgentId();
			}
			if (parties[i].getAgentName() != null) {
				agentname = parties[i].getAgentName();
			}
		}
		addCSVField(sb,agentid);
		addCSVField(sb,agentname);
		for (i = 0; i < 10; i++) {
			if (i >= parties.length) {
				addCSVField(sb,null);
				addCSVField(sb,null);
			} else {
				addCSVField(sb,parties[i].getNumber());
				addCSVField(sb,parties[i].getName());
			}
		}
		// chomp last comma
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	/**
	 * A null value adds only the separator, leaving an empty unquoted field. Other values are
	 * quoted with embedded quotes doubled, so ab"c becomes "ab""c". Every field ends with a comma,
	 * which csvSummary trims once at the end.
	 */
	private void addCSVField(StringBuffer sb, String fieldval) {
		if (fieldval == null) {
			sb.append(',');
		} else {
			sb.append('"');
			for (int i = 0; i < fieldval.length(); i++){
				char c = fieldval.charAt(i);
				if (c == '"') {
					sb.append('"');
				}
				sb.append(c);
			}
			sb.append('"');
			sb.append(',');
		}
	}

	/**
	 * Synchronized per instance so concurrent writes of one recording do not interleave. Any inum
	 * of 0 is skipped. The XML is encoded as UTF-8 and handed to the file's adapter. An
	 * IOException raises the xml write failure alarm with the inum and message and is not thrown.
	 */
	public synchronized void write() {
		try {
			if (inum == 0) {
				return; // temporary recording, ignore
			}
			File xmlfile = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum,".xml");
			XMLFileAdapter.getAdapter(xmlfile).writeXML(xmlcontents().getBytes("UTF-8"));
		} catch (IOException ioe) {
			Alarms.generateAlarm("alarms.file.xmlwritefail",
					3,
					Long.toString(inum),
					ioe.getMessage());
		}
	}
	/**
	 * Standalone harness: parses three local XML files into temporary recordings and logs when all
	 * three finish; the first failure stops it with a printed trace.
	 */
	public static void main (String args[]) {
		BasicConfigurator.configure();
		Recording ar = new Recording();
		try {
			ar.parse(new FileInputStream("d:/support/customer/bad.xml"));
			Recording ar2 = new Recording();
			ar2.parse(new FileInputStream("d:/support/customer/bad1.xml"));
			Recording ar3 = new Recording();
			ar3.parse(new FileInputStream("d:/support/customer/bad2.xml"));
			log.debug("done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * One mask event: the flag tells start from stop, and the timestamp is taken when it is
	 * created.
	 */
	private class MaskSet {
		private boolean set;
		private java.util.Date d;
		public MaskSet (boolean start) {
			set = start;
			d = new java.util.Date();
		}
		public boolean isSet() {
			return set;
		}
		public java.util.Date getD() {
			return d;
		}
	}
	public void setOtherINum(long otherinum) {
		this.otherinum = otherinum;
	}

	public long getOtherInum() {
		return otherinum;
	}
	public int getCallParty() {
		return callparty;
	}
	public void setCallParty(int callparty) {
		this.callparty = callparty;
	}
}
