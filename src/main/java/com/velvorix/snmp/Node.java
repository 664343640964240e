package com.velvorix.snmp;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * A node of the agent's object tree. The engine's root holds the scalar and table nodes the
 * sub-agents register, in OID order, and asks them in turn.
 */
public class Node {
	private static Logger log = Logger.getLogger(Node.class);

	final OID oid;
	private final ArrayList<Node> children = new ArrayList<Node>();

	Node(OID oid) {
		this.oid = oid;
	}

	public void addTo(Node parent) {
		int i = 0;
		// Children stay sorted by OID, which next relies on; an equal OID goes before the existing
		// one.
		while (i < parent.children.size() && parent.children.get(i).oid.compareTo(oid) < 0)
			i++;
		parent.children.add(i, this);
	}

	/** The binding of exactly o, or null when there is none. */
	VariableBinding get(OID o) {
		// The first child with a value answers.
		for (Node n : children) {
			VariableBinding vb = ask(n, o, false);
			if (vb != null)
				return vb;
		}
		return null;
	}

	/** The first binding after o in OID order, or null past the last one. */
	VariableBinding next(OID o) {
		// Children are sorted, so the first child with a binding after o gives the next one in the
		// walk.
		for (Node n : children) {
			VariableBinding vb = ask(n, o, true);
			if (vb != null)
				return vb;
		}
		return null;
	}

	// A sub-agent that fails is taken as having no value, so a walk goes on past it.
	private static VariableBinding ask(Node n, OID o, boolean next) {
		try {
			return next ? n.next(o) : n.get(o);
		} catch (RuntimeException e) {
			log.warn("SNMP sub-agent failed on " + n.oid + ": " + e);
			return null;
		}
	}
}
