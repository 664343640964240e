// Stand-in for the outside SNMP library's SnmpCounter32 (no registry serves it): a 32-bit counter value,
// handed on to the served snmp4j as its Counter32.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Variable;

public class SnmpCounter32 implements SnmpSyntax {
	private final Counter32 value;

	public SnmpCounter32(long value) {
		this.value = new Counter32(value);
	}

	public Variable toVariable() {
		return value;
	}
}
