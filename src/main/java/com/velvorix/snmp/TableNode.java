package com.velvorix.snmp;

import java.util.ArrayList;

import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpSyntax;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * A table whose rows the agent gives. The cell of column c (1..cols) and row r (1..rows, in the
 * agent's order) is table.1.c.r; a walk goes column by column. The rows are kept for a second,
 * so that a walk does not rebuild them for every cell.
 */
public class TableNode extends Node {
	private final TableSubAgent agent;
	private final int cols;
	private final OID entry;
	private ArrayList<SnmpSyntax[]> rows;
	private long rowsAt;

	public TableNode(SnmpObjectId table, TableSubAgent agent, int cols) {
		super(table.toOID());
		this.agent = agent;
		this.cols = cols;
		// Cells live under table.1, the entry.
		entry = new OID(oid).append(1);
	}

	private ArrayList<SnmpSyntax[]> rows() {
		long now = System.currentTimeMillis();
		// Rows older than 1000 ms are fetched again; within that time every cell comes from the
		// same rows.
		if (rows == null || now - rowsAt > 1000) {
			rows = agent.populate();
			rowsAt = now;
		}
		return rows;
	}

	private OID cell(int col, int row) {
		return new OID(entry).append(col).append(row);
	}

	VariableBinding get(OID o) {
		// Only table.1.c.r, with exactly two parts after the entry, is a cell.
		if (o.size() != entry.size() + 2 || !o.startsWith(entry))
			return null;
		int col = o.get(entry.size());
		int row = o.get(entry.size() + 1);
		ArrayList<SnmpSyntax[]> r = rows();
		if (col < 1 || col > cols || row < 1 || row > r.size())
			return null;
		return new VariableBinding(o, r.get(row - 1)[col - 1].toVariable());
	}

	VariableBinding next(OID o) {
		ArrayList<SnmpSyntax[]> r = rows();
		// An empty table has no cells, so a walk passes it by.
		if (r.isEmpty())
			return null;
		for (int col = 1; col <= cols; col++) {
			// A column whose last cell is not after o is skipped; otherwise some row of it is, and
			// the inner loop ends there. E.g. with 5 rows and o table.1.2.3, column 1 is skipped
			// and row 4 of column 2 is returned.
			if (cell(col, r.size()).compareTo(o) <= 0)
				continue;
			for (int row = 1;; row++) {
				OID c = cell(col, row);
				if (c.compareTo(o) > 0)
					return new VariableBinding(c, r.get(row - 1)[col - 1].toVariable());
			}
		}
		return null;
	}
}
