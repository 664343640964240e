// Stand-in for the outside SNMP library's SnmpTrapSession (no registry serves it): sends SNMPv1
// traps over UDP through the served snmp4j, from a socket bound to the given local port (0: any).
// Only sending is done; nothing is received, so the handler is never called.
package org.opennms.protocols.snmp;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTrapSession {
	private final Snmp snmp;

	public SnmpTrapSession(SnmpTrapHandler handler, int port) throws IOException {
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(port)));
	}

	public void send(SnmpPeer peer, SnmpPduTrap trap) throws IOException {
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
				new UdpAddress(peer.address, peer.port), new OctetString(peer.community));
		target.setVersion(SnmpConstants.version1);
		snmp.trap(trap.pdu, target);
	}

	public void close() {
		try {
			snmp.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
	}
}
