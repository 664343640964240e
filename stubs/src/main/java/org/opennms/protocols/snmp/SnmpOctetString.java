// Stand-in for the outside SNMP library's SnmpOctetString (no registry serves it): an octet string value,
// handed on to the served snmp4j as its OctetString.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpOctetString implements SnmpSyntax {
	private final OctetString value;

	public SnmpOctetString(byte[] value) {
		this.value = new OctetString(value);
	}

	public Variable toVariable() {
		return value;
	}
}
