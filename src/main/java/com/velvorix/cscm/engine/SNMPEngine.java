/*
 * Runs an SNMP agent and sends SNMP traps for alarms, on a watched thread. Every 60 seconds the
 * outer loop reads the read community from Mailer; an empty or null community stops any running
 * agent, while a non-empty one starts an Engine on the snmp.port property (default 2161) with nine
 * sub-agents registered. If the first trap destination resolves, a trap session is opened and this
 * object listens for new alarms. The inner loop then polls once a second until the community
 * changes, stops the engine and returns to the outer loop. The static start time and start call
 * number are set once per run and read by the statistics sub-agent.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.Parameters;
import com.velvorix.cscm.admin.Alarm;
import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.CallStats;
import com.velvorix.cscm.admin.Links;
import com.velvorix.cscm.admin.Mailer;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.osutils.OSUtils;
import com.velvorix.snmp.Engine;
import com.velvorix.snmp.Node;
import com.velvorix.snmp.Response;
import com.velvorix.snmp.ScalarNode;
import com.velvorix.snmp.SimpleSubAgent;
import com.velvorix.threads.WatchedThread;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;
import org.opennms.protocols.snmp.SnmpCounter32;
import org.opennms.protocols.snmp.SnmpGauge32;
import org.opennms.protocols.snmp.SnmpIPAddress;
import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduTrap;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpTrapHandler;
import org.opennms.protocols.snmp.SnmpTrapSession;
import org.opennms.protocols.snmp.SnmpVarBind;

public class SNMPEngine 
	extends WatchedThread 
	implements Alarms.AlarmListener, SnmpTrapHandler{

	private static Logger log = Logger.getLogger(SNMPEngine.class);
	
	/* OID Branch stuff */
	private static final String CSFAMILYOID = "1.3.6.1.4.1.1815.1.1.";
	public static final String CSCOMMONOID = CSFAMILYOID + "1.";
	public static final String CSCMOID = CSFAMILYOID + "2.";

	private static SnmpObjectId CSTYPE = new SnmpObjectId(CSCOMMONOID+ "1.0");
	private static SnmpObjectId CSSERIAL = new SnmpObjectId(CSCOMMONOID+ "2.0");
	private static SnmpObjectId CSVERSION = new SnmpObjectId(CSCOMMONOID+ "3.0");

	private static SnmpObjectId STATSUPTIME = new SnmpObjectId(CSCOMMONOID + "4.1.0");
	private static SnmpObjectId STATSRECS = new SnmpObjectId(CSCOMMONOID + "4.2.0");
	private static SnmpObjectId STATSRECSSINCERESTART = new SnmpObjectId(CSCOMMONOID + "4.3.0");
	private static SnmpObjectId STATSRECSTODAY = new SnmpObjectId(CSCOMMONOID + "4.4.0");

	private static SnmpObjectId CSHEALTHFREEMEM = new SnmpObjectId(CSCOMMONOID + "5.1.0");
	private static SnmpObjectId CSHEALTHFREECALLS = new SnmpObjectId(CSCOMMONOID + "5.2.0");
	private static SnmpObjectId CSHEALTHOLDESTCALL = new SnmpObjectId(CSCOMMONOID + "5.3.0");

	private static SnmpObjectId DVDDEVICE = new SnmpObjectId(CSCMOID + "3.1.0");
	private static SnmpObjectId DVDSTATE = new SnmpObjectId(CSCMOID + "3.2.0");
	private static SnmpObjectId DVDLABEL = new SnmpObjectId(CSCMOID + "3.3.0");
	private static SnmpObjectId DVDFREE = new SnmpObjectId(CSCMOID + "3.4.0");
	
	private static SnmpObjectId CSCMHEALTHFREEBOOT = new SnmpObjectId(CSCMOID + "4.1.0");
	private static SnmpObjectId CSCMHEALTHFREEVAR = new SnmpObjectId(CSCMOID + "4.2.0");

	/**
	 * Set at the start of run and read by StatsSubAgent to report uptime and calls recorded since
	 * this thread began.
	 */
	private static long startedat, startinum;
	
	private SnmpTrapSession sts = null;
	/**
	 * Time the trap session was opened; trap time stamps count from here.
	 */
	private long coldstartedat = 0;
	private InetAddress itrapdest = null;
	
	public void run() {
		log.info("SNMPThread started");
		SystemBean sys = SystemBean.getInstance();
		// startinum falls back to 0 when no recorder exists yet.
		startedat = System.currentTimeMillis();
		
		if ( sys.getRecorder() != null ) 
			startinum = sys.getRecorder().getNextinum();
		else
			startinum = 0;
		
		long lastRun = 0;
		Engine engine = null;
		
		sts = null;
		
		try {			
			while ( !isExitRequested() ) {
				// Throttles the outer loop to one pass per minute, checking for exit once a
				// second; after the inner loop breaks, the next rebuild also waits until 60
				// seconds have passed since the previous pass.
				if ( System.currentTimeMillis() - lastRun < 60 * 1000 ) {
					try { Thread.sleep(1000); } catch( InterruptedException ie) {}
					continue;
				}

				lastRun = System.currentTimeMillis();
				
				String password = Mailer.getInstance().getSNMPReadCommunity();
				// An empty community disables the agent entirely, so no queries are answered until
				// one is set.
				if ( password == null || password.length() == 0 ) {
					if ( engine != null ) {
						engine.stop();
						engine = null;
					}
					continue;
				}
				
				int portnum = CSCMProperties.getInt("snmp.port", 2161);
				engine = new Engine(password, portnum);
				
				engine.register(new StaticDataSubAgent());
				engine.register(new StatsSubAgent());
				engine.register(new CSHealthSubAgent());
				engine.register(new Alarms.AlarmScalarSubAgent());
				engine.register(new Alarms.AlarmTableSubAgent());
				engine.register(new SoftPhoneBank.ChannelTableSubAgent());
				engine.register(new Links.LinksTableSubAgent());
				engine.register(new DVDDataSubAgent());
				engine.register(new CSCMHealthSubAgent());
				
				engine.start();

				itrapdest = null;
				// Only the first trap destination is used; a name that fails to resolve is logged
				// and leaves traps unsent for this pass.
				String trapdest = Mailer.getInstance().getSNMPTrapDest(0);
				if ( trapdest != null ) {
					try {  
						itrapdest = InetAddress.getByName(trapdest);
					} catch(UnknownHostException uhe) {
						log.error("Exception translating trap dest: " + uhe.getMessage());
					}
					
					if ( itrapdest != null ) {
						// Any previous session is closed before a new one replaces it, and the
						// alarm listener is added again each time a session opens.
						if ( sts != null ) sts.close();
						sts = new SnmpTrapSession(this, 0);
						coldstartedat = System.currentTimeMillis();
						Alarms.addListener(this);
					}
				}
				
				// Loop until password changes again
				while ( !isExitRequested() ) {
					// The community is compared with the value the engine was started with, so
					// changing it in Mailer restarts the agent within about a second.
					if ( password.equals(Mailer.getInstance().getSNMPReadCommunity()) ) {
						try { Thread.sleep(1000); } catch( InterruptedException ie) {}
					} else {
						engine.stop();
						engine = null;
						break;
					}
				}
			}
		} catch ( Exception e ) {
			log.error("SNMPThread exception: " + e.getMessage(), e);
		} finally {
			// Runs on normal exit and on any exception, so the listener is removed and the engine
			// and trap session are closed in both cases.
			Alarms.removeListener(this);
			if ( engine != null ) engine.stop();
			if ( sts != null ) sts.close();
			log.info("SNMPThread ended");
		}
	}

	/**
	 * Answers the fixed identity values; get returns null for any OID it does not own, as every
	 * sub-agent here does.
	 */
	class StaticDataSubAgent implements SimpleSubAgent {
		public void register(Node root) {
			new ScalarNode(CSTYPE, this).addTo(root);
			new ScalarNode(CSSERIAL, this).addTo(root);
			new ScalarNode(CSVERSION, this).addTo(root);
		}
		
		public Response get(SnmpObjectId o) {
			if ( o.equals(CSTYPE) ) {
				return new Response(CSTYPE, new SnmpInt32(2));

			} else if ( o.equals(CSSERIAL) ) {
				String sn = Integer.toString(
						SystemBean.getInstance().getLicense().getSerialnumber());
				return new Response(CSSERIAL, new SnmpOctetString(sn.getBytes()));

			} else if ( o.equals(CSVERSION) ) {
				String version;
				
				try {
					// Reads Implementation-Version from the package manifest; a null result or any
					// exception is reported as Unknown.
					version = Parameters.class.getPackage().getImplementationVersion();
				} catch (Exception e) {
					version = "Unknown";
				}
				if ( version == null ) 
					version = "Unknown";
								
				return new Response(CSVERSION, new SnmpOctetString(version.getBytes()));
			}
			
			return null;
		}
	}

	class StatsSubAgent implements SimpleSubAgent {
		public void register(Node root) {
			new ScalarNode(STATSUPTIME, this).addTo(root);
			new ScalarNode(STATSRECS, this).addTo(root);
			new ScalarNode(STATSRECSTODAY, this).addTo(root);
			new ScalarNode(STATSRECSSINCERESTART, this).addTo(root);
		}
		
		public Response get(SnmpObjectId o) {
			Recorder rec = SystemBean.getInstance().getRecorder();
			if ( o.equals(STATSUPTIME) ) {
				// Uptime in whole seconds since run began, e.g. 90,500 ms elapsed gives 90.
				return new Response(STATSUPTIME, 
						new SnmpGauge32((int) ((System.currentTimeMillis() - startedat) / 1000)));
			} else if ( o.equals(STATSRECS) ) {
				return new Response(STATSRECS, new SnmpCounter32((int) CallStats.getTotalCalls()));
			} else if ( o.equals(STATSRECSTODAY) ) {
				return new Response(STATSRECSTODAY, new SnmpCounter32((int) CallStats.getTodaysCalls()));
			} else if ( o.equals(STATSRECSSINCERESTART) ) {
				// Difference between the recorder's current next call number and the one captured
				// at start, e.g. 1,250 minus 1,000 gives 250.
				return new Response(STATSRECSSINCERESTART, new SnmpCounter32((int) (rec.getNextinum() - startinum)));
			}
			return null;
		}
	}

	class CSHealthSubAgent implements SimpleSubAgent {
		public void register(Node root) {
			new ScalarNode(CSHEALTHFREEMEM, this).addTo(root);
			new ScalarNode(CSHEALTHFREECALLS, this).addTo(root);
			new ScalarNode(CSHEALTHOLDESTCALL, this).addTo(root);
		}
		
		public Response get(SnmpObjectId o) {
			if ( o.equals(CSHEALTHFREEMEM) ) {
				return new Response(CSHEALTHFREEMEM,
						 new SnmpInt32((int) (Runtime.getRuntime().freeMemory() / 1024)));

			} else if ( o.equals(CSHEALTHFREECALLS) ) {
				// Reports 0 when the calls path is invalid; otherwise the OSUtils.kbFree value
				// divided by 1000, e.g. 5,000,000 gives 5000.
				return new Response(CSHEALTHFREECALLS,
						new SnmpInt32((int) ((SystemBean.getInstance().isCallsPathValid() ? 
								OSUtils.kbFree(SystemBean.getInstance().getCallsPath()) : 0) / 1000)));
				
			} else if ( o.equals(CSHEALTHOLDESTCALL) ) {
				// The formatter is created per request, so no SimpleDateFormat instance is shared
				// between threads.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
				Date oldest = SystemBean.getInstance().getOldestOnline();
				// With no call online, the current time is reported instead of an empty value.
				if ( oldest == null ) 
					oldest = new Date();
				return new Response(CSHEALTHOLDESTCALL, 
						new SnmpOctetString(df.format(oldest).getBytes()));
				
			}
			return null;
		}
	}

	class DVDDataSubAgent implements SimpleSubAgent {
		public void register(Node root) {
			new ScalarNode(DVDDEVICE, this).addTo(root);
			new ScalarNode(DVDSTATE, this).addTo(root);
			new ScalarNode(DVDFREE, this).addTo(root);
			new ScalarNode(DVDLABEL, this).addTo(root);
		}
		
		public Response get(SnmpObjectId o) {
			SystemBean sys = SystemBean.getInstance();
			if ( o.equals(DVDDEVICE) )
				return new Response(DVDDEVICE, 
						new SnmpOctetString(safeGetBytes(sys.getArchivePath())));
			else if ( o.equals(DVDSTATE) )
				return new Response(DVDSTATE, 
						new SnmpOctetString(safeGetBytes(sys.getDvdState())));
			else if ( o.equals(DVDFREE) ) {
				// Free space is multiplied by 1000 and truncated, e.g. 4.7 gives 4700.
				int freemb = (int)(sys.getDvdFreeSpace() * 1000);
				return new Response(DVDFREE, 
						new SnmpInt32(freemb));
			} else if ( o.equals(DVDLABEL) ) {
				return new Response(DVDLABEL, 
						new SnmpOctetString(safeGetBytes(sys.getDvdLabel())));
			}
			return null;
		}
		
		/**
		 * Null strings become empty octet strings, so a missing archive path, DVD state or label
		 * still yields a reply.
		 */
		private byte[] safeGetBytes(String s) {
			if ( s == null ) return new byte[0];
			return s.getBytes();
		}
	}

	
	class CSCMHealthSubAgent implements SimpleSubAgent {
		public void register(Node root) {
			new ScalarNode(CSCMHEALTHFREEBOOT, this).addTo(root);
			new ScalarNode(CSCMHEALTHFREEVAR, this).addTo(root);
		}
		
		public Response get(SnmpObjectId o) {
			if ( o.equals(CSCMHEALTHFREEBOOT) ) {
				// On Windows the windows.home property (default C:\) is measured; on other systems
				// the root directory.
				String path = CSCMProperties.isWindows() ? 
						CSCMProperties.getInstance().getProperty("windows.home","C:\\") : 
						"/";
				return new Response(CSCMHEALTHFREEBOOT, 
						new SnmpInt32((int) (OSUtils.kbFree(path) / 1000)));

			} else if ( o.equals(CSCMHEALTHFREEVAR) ) {
				// On Windows the witness home directory is measured; on other systems /var.
				String path = CSCMProperties.isWindows() ? 
						CSCMProperties.getWitnessHome().getAbsolutePath() : 
						"/var";
				return new Response(CSCMHEALTHFREEVAR, 
						new SnmpInt32((int) (OSUtils.kbFree(path) / 1000)));
				
			}
			return null;
		}
	}
	
	
	///////////////////////////////////////////////////////
	// Alarm receipt
	///////////////////////////////////////////////////////

	public void alarmCreated(Alarm a) {
		try {
			// Traps go out only while a trap session is open, which needs a non-empty community
			// and a destination that resolved.
			if ( sts != null ) {
				ServletRequest req = null;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");
				String body = a.getBody();
				String param1 = a.getParam1();
				String param2 = a.getParam2();
				// The request is null, so the alarm text is localized without any request-specific
				// locale.
				String english = SystemBean.getLocalized(req, body, param1, param2);
				SnmpOctetString empty = new SnmpOctetString("".getBytes());
				
				SnmpPduTrap trap = new SnmpPduTrap();
				trap.setEnterprise(CSCMOID + "1" /* Trap */);
			    // Generic trap type 6 marks an enterprise-specific trap under the enterprise OID
			    // set just above.
			    trap.setGeneric(6);
			    // SNMP time ticks are hundredths of a second, so elapsed milliseconds are divided
			    // by 10, e.g. 12,345 ms gives 1234.
			    trap.setTimeStamp((System.currentTimeMillis() - coldstartedat) / 10);
			    trap.setAgentAddress(
			    		new SnmpIPAddress(SystemBean.getInstance().getSysSwitch().getLocalIPAddress()));
			    
			    // Varbinds carry empty OIDs and are identified only by position: alarm ID,
			    // formatted date, alarm level, localized text, raw body, then the two parameters.
			    trap.addVarBind(new SnmpVarBind("", new SnmpInt32(a.getID())));
			    trap.addVarBind(new SnmpVarBind("", new SnmpOctetString(df.format(a.getDate()).getBytes())));
			    trap.addVarBind(new SnmpVarBind("", new SnmpInt32(a.getAlarmlevel())));
			    trap.addVarBind(new SnmpVarBind("", new SnmpOctetString(english.getBytes())));
			    trap.addVarBind(new SnmpVarBind("", new SnmpOctetString(body.getBytes())));
			    // Null parameters are sent as empty octet strings so the receiver always gets
			    // seven varbinds.
			    trap.addVarBind(new SnmpVarBind("", param1 != null ? new SnmpOctetString(param1.getBytes()) : empty));
			    trap.addVarBind(new SnmpVarBind("", param2 != null ? new SnmpOctetString(param2.getBytes()) : empty));

			    // Sent to port 162, the standard SNMP trap port, on the resolved destination.
			    sts.send(new SnmpPeer(itrapdest, 162), trap);
			}
		} catch (Exception e ) {
			// Failures are logged without the stack trace and the alarm is not retried.
			log.error("Exception sending trap: " + e.getMessage());
		}
	}

	/**
	 * Incoming traps and session errors are ignored; the session is used only to send.
	 */
	public void snmpReceivedTrap(SnmpTrapSession snmpTrapSession,
			InetAddress inetAddress, int port, SnmpOctetString snmpOctetString,
			SnmpPduPacket snmpPduPacket) {
	}

	public void snmpReceivedTrap(SnmpTrapSession snmpTrapSession,
			InetAddress inetAddress, int port, SnmpOctetString snmpOctetString,
			SnmpPduTrap snmpPduTrap) {
	}

	public void snmpTrapSessionError(SnmpTrapSession snmpTrapSession,
			int errorCode, Object info) {
	}

}
