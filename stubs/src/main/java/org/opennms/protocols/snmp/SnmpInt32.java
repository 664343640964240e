// Stand-in for the outside SNMP library's SnmpInt32 (no registry serves it): a 32-bit integer value,
// handed on to the served snmp4j as its Integer32.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

public class SnmpInt32 implements SnmpSyntax {
	private final Integer32 value;

	public SnmpInt32(int value) {
		this.value = new Integer32(value);
	}

	public Variable toVariable() {
		return value;
	}
}
