package com.velvorix.snmp;

import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpSyntax;

/** An object and its value, as a SimpleSubAgent answers. */
public class Response {
	final SnmpObjectId oid;
	final SnmpSyntax value;

	/**
	 * The value is turned into an SNMP4J variable only when a request asks for it.
	 */
	public Response(SnmpObjectId oid, SnmpSyntax value) {
		this.oid = oid;
		this.value = value;
	}
}
