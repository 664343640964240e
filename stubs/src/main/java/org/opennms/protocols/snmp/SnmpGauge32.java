// Stand-in for the outside SNMP library's SnmpGauge32 (no registry serves it): a 32-bit gauge value,
// handed on to the served snmp4j as its Gauge32.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Variable;

public class SnmpGauge32 implements SnmpSyntax {
	private final Gauge32 value;

	public SnmpGauge32(long value) {
		this.value = new Gauge32(value);
	}

	public Variable toVariable() {
		return value;
	}
}
