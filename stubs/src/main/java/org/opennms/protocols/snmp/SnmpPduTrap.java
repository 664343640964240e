// Stand-in for the outside SNMP library's SnmpPduTrap (no registry serves it): an SNMPv1 trap,
// built as snmp4j's PDUv1.
package org.opennms.protocols.snmp;

import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;

public class SnmpPduTrap {
	final PDUv1 pdu = new PDUv1();

	public SnmpPduTrap() {
		pdu.setType(PDUv1.V1TRAP);
	}

	public void setEnterprise(String oid) {
		pdu.setEnterprise(new OID(oid));
	}

	public void setGeneric(int generic) {
		pdu.setGenericTrap(generic);
	}

	public void setTimeStamp(long ticks) {
		pdu.setTimestamp(ticks);
	}

	public void setAgentAddress(SnmpIPAddress address) {
		pdu.setAgentAddress((IpAddress) address.toVariable());
	}

	public void addVarBind(SnmpVarBind vb) {
		pdu.add(vb.binding);
	}
}
