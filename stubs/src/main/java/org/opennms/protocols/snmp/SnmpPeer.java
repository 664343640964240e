// Stand-in for the outside SNMP library's SnmpPeer (no registry serves it): the address, port
// and community ("public", as the library's default) that a trap is sent to.
package org.opennms.protocols.snmp;

import java.net.InetAddress;

public class SnmpPeer {
	final InetAddress address;
	final int port;
	final String community = "public";

	public SnmpPeer(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}
}
