/*
 * Serves one scalar object by exact OID match, asking its sub-agent for the value on each request.
 */
package com.velvorix.snmp;

import org.opennms.protocols.snmp.SnmpObjectId;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** One scalar object, whose value the agent gives on each request. */
public class ScalarNode extends Node {
	private final SnmpObjectId id;
	private final SimpleSubAgent agent;

	public ScalarNode(SnmpObjectId oid, SimpleSubAgent agent) {
		super(oid.toOID());
		this.id = oid;
		this.agent = agent;
	}

	VariableBinding get(OID o) {
		if (!oid.equals(o))
			return null;
		Response r = agent.get(id);
		return r == null ? null : new VariableBinding(oid, r.value.toVariable());
	}

	VariableBinding next(OID o) {
		// GETNEXT yields this object only when the asked OID sorts before it, e.g. a prefix of it.
		return oid.compareTo(o) > 0 ? get(oid) : null;
	}
}
