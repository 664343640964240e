/*
 * Checks the agent end to end on loopback: a trap receiver on port 162 queues every PDU it gets,
 * and a client asks the agent on port 2161. The client checks a GET with the configured community
 * and silence for another community. It then raises two alarms, walks the alarm table with GETNEXT
 * into a map keyed "column.row", checks their cells, and waits for one trap per alarm. Both alarms
 * are cleared at the end. ask sends single-binding requests and fails on no answer or an error
 * status; rowOf finds an alarm's row from columns 5 and 6.
 */
package com.velvorix.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.testing.RunningApp;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The running service's SNMP thread (read community and trap destination set in the mail
 * settings) answers an SNMP client on loopback from its own sub-agents and the alarm table, and
 * sends a trap for each new alarm to the trap destination's port 162 (so this test binds
 * 127.0.0.1:162: it runs as root).
 */
public class SNMPEngineTest {
	private static final OID CSTYPE = new OID("1.3.6.1.4.1.1815.1.1.1.1.0");

	@Test
	public void agentAndAlarmTraps() throws Exception {
		// RunningApp.admin sets the read community and the trap destination before anything
		// queries the agent.
		RunningApp.admin();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		int port = 2161;

		// The receiver listens before any alarm is raised, so no trap is missed.
		Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(lo, 162)));
		final BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
		receiver.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				traps.offer(e.getPDU());
			}
		});
		receiver.listen();
		Snmp client = new Snmp(new DefaultUdpTransportMapping());
		client.listen();
		// The run stamp is passed as both alarms' param1, so this run's rows and traps can be told
		// from older alarms'.
		String run = Long.toString(System.currentTimeMillis());
		try {
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
					new UdpAddress(lo, port), new OctetString("vxread"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(1000);
			// Six tries of one second each give the agent time to answer.
			target.setRetries(5);
			assertEquals(2, ask(client, target, PDU.GET, CSTYPE).getVariable().toInt());

			// another community gets no answer
			CommunityTarget<UdpAddress> other = new CommunityTarget<UdpAddress>(
					new UdpAddress(lo, port), new OctetString("other"));
			other.setVersion(SnmpConstants.version2c);
			other.setTimeout(1000);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(CSTYPE));
			// A null response means no reply came within the timeout: the agent did not answer
			// this community.
			assertNull(client.get(pdu, other).getResponse());

			Alarms.generateAlarm("alarms.snmptest.first", Alarms.MAJOR_LEVEL, run, null);
			Alarms.generateAlarm("alarms.snmptest.second", Alarms.WARNING_LEVEL, run, "p2");
			// The total counts every alarm row, including alarms left by other tests, so the walk
			// expects that many rows.
			int total = ask(client, target, PDU.GET, Alarms.CSALARMTOTAL.toOID()).getVariable().toInt();

			// walk the alarm table: column by column, in OID order, cells as table.1.<col>.<row>
			OID table = Alarms.CSALARMTABLE.toOID();
			Map<String, String> cells = new HashMap<String, String>();
			OID last = table;
			while (true) {
				VariableBinding vb = ask(client, target, PDU.GETNEXT, last);
				// The walk ends on an exception value such as endOfMibView, or on the first OID
				// outside the table.
				if (vb.isException() || !vb.getOid().startsWith(table))
					break;
				// An agent that did not advance would otherwise loop forever.
				assertTrue(vb.getOid().compareTo(last) > 0);
				last = vb.getOid();
				// The sub-identifiers after table.1 are column then row, so table.1.5.12 is stored
				// as "5.12".
				cells.put(last.get(table.size() + 1) + "." + last.get(table.size() + 2), vb.getVariable().toString());
			}
			// Each row has 15 columns.
			assertEquals(15 * total, cells.size());
			int first = rowOf(cells, "alarms.snmptest.first", run);
			int second = rowOf(cells, "alarms.snmptest.second", run);
			assertEquals(first + 1, second);
			// The first alarm was MAJOR with no param2, so column 3 reads "3" and column 7 is
			// empty; the second, WARNING with "p2", reads "1" and "p2".
			assertEquals("3", cells.get("3." + first));
			assertEquals("", cells.get("7." + first));
			assertEquals("1", cells.get("3." + second));
			assertEquals("p2", cells.get("7." + second));

			// a trap for each: v1, enterprise specific, seven varbinds by position
			for (String body : new String[] { "alarms.snmptest.first", "alarms.snmptest.second" }) {
				PDUv1 trap;
				do {
					// Traps from other alarms are skipped until varbind 5 carries this run's
					// stamp; each poll waits up to 10 s.
					trap = (PDUv1) traps.poll(10, TimeUnit.SECONDS);
					assertNotNull("no trap for " + body, trap);
				} while (!run.equals(trap.get(5).getVariable().toString()));
				assertEquals(new OID("1.3.6.1.4.1.1815.1.1.2.1"), trap.getEnterprise());
				// Generic trap 6 is SNMPv1's enterpriseSpecific.
				assertEquals(6, trap.getGenericTrap());
				assertEquals(7, trap.size());
				assertEquals(body, trap.get(4).getVariable().toString());
			}

			// Column 1 holds the id clearAlarm takes, so these alarms are not left for later
			// tests.
			Alarms.clearAlarm(Integer.parseInt(cells.get("1." + first)));
			Alarms.clearAlarm(Integer.parseInt(cells.get("1." + second)));
		} finally {
			// Closing both in finally frees port 162 even when an assertion fails.
			client.close();
			receiver.close();
		}
	}

	private static VariableBinding ask(Snmp client, CommunityTarget<UdpAddress> target, int type, OID oid)
			throws Exception {
		PDU pdu = new PDU();
		pdu.setType(type);
		pdu.add(new VariableBinding(oid));
		// A null response means every retry timed out.
		PDU resp = client.send(pdu, target).getResponse();
		assertNotNull("no answer for " + oid, resp);
		assertEquals(0, resp.getErrorStatus());
		return resp.get(0);
	}

	private static int rowOf(Map<String, String> cells, String body, String param1) {
		for (Map.Entry<String, String> c : cells.entrySet()) {
			// The row is the text after the first dot of the "column.row" key.
			String row = c.getKey().substring(c.getKey().indexOf('.') + 1);
			if (c.getKey().startsWith("5.") && c.getValue().equals(body) && param1.equals(cells.get("6." + row)))
				return Integer.parseInt(row);
		}
		// An AssertionError makes JUnit report a test failure.
		throw new AssertionError(body + " not in the table");
	}
}
