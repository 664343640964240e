package com.velvorix.snmp;

import java.util.ArrayList;

import org.opennms.protocols.snmp.SnmpSyntax;

/** Serves a table: registers a TableNode and gives its rows, one array of column values a row. */
public interface TableSubAgent {
	public void register(Node root);

	/**
	 * Each array holds the values of columns 1 to cols in that order.
	 */
	public ArrayList<SnmpSyntax[]> populate();
}
