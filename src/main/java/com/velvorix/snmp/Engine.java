/*
 * Answers SNMP read requests from a tree of sub-agent nodes. Sub-agents add their nodes to the
 * root through register, start binds a UDP listener for v1 and v2c messages and adds this object
 * as its command responder, and each incoming PDU goes through processPdu. That method checks the
 * community and request type, looks up each binding with the root's get or next, and sends back a
 * cloned response. stop closes the session, and does nothing if start was never called.
 */
package com.velvorix.snmp;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Read-only SNMP agent on a UDP port: answers GET and GETNEXT of SNMPv1 and v2c requests that
 * carry the read community, from the nodes the registered sub-agents add, in OID order.
 * Requests with another community, and other request types, are dropped.
 */
public class Engine implements CommandResponder {
	private static Logger log = Logger.getLogger(Engine.class);

	/**
	 * Compared byte for byte with each request's security name, which for v1 and v2c messages is
	 * the community string.
	 */
	private final byte[] community;
	private final int port;
	private final Node root = new Node(null);
	private Snmp snmp;

	public Engine(String readCommunity, int port) {
		this.community = readCommunity.getBytes();
		this.port = port;
	}

	public void register(SimpleSubAgent agent) {
		agent.register(root);
	}

	public void register(TableSubAgent agent) {
		agent.register(root);
	}

	public void start() throws IOException {
		MessageDispatcherImpl md = new MessageDispatcherImpl();
		md.addMessageProcessingModel(new MPv1());
		md.addMessageProcessingModel(new MPv2c());
		snmp = new Snmp(md, new DefaultUdpTransportMapping(new UdpAddress(port)));
		snmp.addCommandResponder(this);
		snmp.listen();
		log.info("SNMP agent listening on port " + port);
	}

	public void stop() {
		try {
			if (snmp != null)
				snmp.close();
		} catch (IOException e) {
			log.warn("Exception closing SNMP agent: " + e.getMessage());
		}
	}

	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU req = event.getPDU();
		// Requests that fail this test get no reply at all, not an error.
		if (req == null || !Arrays.equals(community, event.getSecurityName()))
			return;
		int type = req.getType();
		if (type != PDU.GET && type != PDU.GETNEXT)
			return;
		boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;

		// The clone keeps the request ID and the bindings, so any binding not replaced below goes
		// back as it was asked.
		PDU resp = (PDU) req.clone();
		resp.setType(PDU.RESPONSE);
		for (int i = 0; i < req.size(); i++) {
			OID o = req.get(i).getOid();
			VariableBinding vb = type == PDU.GET ? root.get(o) : root.next(o);
			if (vb != null) {
				resp.set(i, vb);
			} else if (v1) {
				// v1 has no exception values: the whole request fails, naming the binding
				resp = (PDU) req.clone();
				resp.setType(PDU.RESPONSE);
				resp.setErrorStatus(PDU.noSuchName);
				// The index counts from 1: a miss on the third binding (i = 2) gives index 3.
				resp.setErrorIndex(i + 1);
				break;
			} else {
				// v2c answers every binding: a GET miss gives noSuchObject, and a GETNEXT past the
				// last node gives endOfMibView.
				resp.set(i, new VariableBinding(o, type == PDU.GET ? Null.noSuchObject : Null.endOfMibView));
			}
		}

		event.setProcessed(true);
		try {
			// The reply goes back through the request's own dispatcher, state reference and
			// security settings.
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), resp,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			log.warn("Exception sending SNMP response: " + e.getMessage());
		}
	}
}
