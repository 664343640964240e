// Stand-in for the outside SNMP library's SnmpTrapHandler (no registry serves it): the listener
// given to an SnmpTrapSession.
package org.opennms.protocols.snmp;

import java.net.InetAddress;

public interface SnmpTrapHandler {
	void snmpReceivedTrap(SnmpTrapSession session, InetAddress agent, int port,
			SnmpOctetString community, SnmpPduPacket pdu);

	void snmpReceivedTrap(SnmpTrapSession session, InetAddress agent, int port,
			SnmpOctetString community, SnmpPduTrap pdu);

	void snmpTrapSessionError(SnmpTrapSession session, int error, Object ref);
}
