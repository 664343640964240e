// Stand-in for the outside SNMP library's SnmpObjectId (no registry serves it): a dotted object
// identifier over snmp4j's OID, equal by value and ordered lexically.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;

public class SnmpObjectId implements Comparable<SnmpObjectId> {
	private final OID oid;

	public SnmpObjectId(String dotted) {
		oid = new OID(dotted);
	}

	/** A copy of the identifier as snmp4j's OID. */
	public OID toOID() {
		return new OID(oid);
	}

	public int compareTo(SnmpObjectId o) {
		return oid.compareTo(o.oid);
	}

	public boolean equals(Object o) {
		return o instanceof SnmpObjectId && oid.equals(((SnmpObjectId) o).oid);
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		return oid.toDottedString();
	}
}
