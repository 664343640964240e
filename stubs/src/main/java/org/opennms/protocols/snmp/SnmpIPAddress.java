// Stand-in for the outside SNMP library's SnmpIPAddress (no registry serves it): an IP address
// value over snmp4j's IpAddress; a null address gives 0.0.0.0.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

public class SnmpIPAddress implements SnmpSyntax {
	private final IpAddress value;

	public SnmpIPAddress(String dotted) {
		value = new IpAddress(dotted == null ? "0.0.0.0" : dotted);
	}

	public Variable toVariable() {
		return value;
	}
}
