// Stand-in for the outside SNMP library's SnmpSyntax (no registry serves it): the common type of
// the SNMP values, handed on to the served snmp4j as a Variable.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.Variable;

public interface SnmpSyntax {
	/** The value as snmp4j encodes it. */
	Variable toVariable();
}
