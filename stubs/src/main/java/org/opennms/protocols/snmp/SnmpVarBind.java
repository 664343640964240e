// Stand-in for the outside SNMP library's SnmpVarBind (no registry serves it): an object
// identifier and its value, as snmp4j's VariableBinding.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {
	final VariableBinding binding;

	public SnmpVarBind(String oid, SnmpSyntax value) {
		binding = new VariableBinding(new OID(oid), value.toVariable());
	}
}
