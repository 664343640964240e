// Stand-in for the outside SNMP library's SnmpPduPacket (no registry serves it): used only as a
// parameter type of SnmpTrapHandler.
package org.opennms.protocols.snmp;

public class SnmpPduPacket {
}
