package com.velvorix.snmp;

import org.opennms.protocols.snmp.SnmpObjectId;

/** Serves scalar objects: registers a ScalarNode for each and answers for them. */
public interface SimpleSubAgent {
	/**
	 * Called by Engine.register to add the agent's ScalarNodes to root.
	 */
	public void register(Node root);

	/** The value of the object, or null when the agent does not know it. */
	public Response get(SnmpObjectId oid);
}
