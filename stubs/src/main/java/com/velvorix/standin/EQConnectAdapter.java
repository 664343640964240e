package com.velvorix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the eQConnect HTTP adapter of the quality-monitoring system, which cannot be had
 * here: it answers the recorder's requests (GET /servlet/eQC6?interface=...&method=...) on
 * loopback and logs each one, a line "eQConnect INTERFACE METHOD name=value ...", on standard
 * output. It keeps a contact per device: a session's Connected event
 * opens one (a new GUID), Disconnected ends it, a Reset ends them all; QueryContactID answers
 * "QueriedContactId:{GUID}" for the device's contact, or no GUID if it has none.
 * <p>
 * Argument: the address to listen on [127.0.0.1:3020].
 */
public class EQConnectAdapter {
	private final Map<String, String> contacts = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		String at = args.length > 0 ? args[0] : "127.0.0.1:3020";
		int colon = at.lastIndexOf(':');
		InetAddress host = InetAddress.getByName(at.substring(0, colon));
		if (!host.isLoopbackAddress())
			throw new IOException("loopback addresses only: " + at);
		start(new InetSocketAddress(host, Integer.parseInt(at.substring(colon + 1))));
		System.out.println("eQConnect adapter stand-in on " + at);
	}

	public static HttpServer start(InetSocketAddress at) throws IOException {
		HttpServer server = HttpServer.create(at, 0);
		EQConnectAdapter adapter = new EQConnectAdapter();
		server.createContext("/servlet/eQC6", adapter::serve);
		server.start();
		return server;
	}

	private void serve(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		StringBuilder line = new StringBuilder();
		String query = x.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.isEmpty())
				continue;
			String name = decode(pair.substring(0, pair.indexOf('=') < 0 ? pair.length() : pair.indexOf('=')));
			String value = pair.indexOf('=') < 0 ? "" : decode(pair.substring(pair.indexOf('=') + 1));
			if (!name.equals("interface") && !name.equals("method"))
				line.append(' ').append(name).append('=').append(value);
			if (!p.containsKey(name.toLowerCase()))
				p.put(name.toLowerCase(), value);
		}
		String reply = answer(p);
		System.out.println("eQConnect " + p.get("interface") + " " + p.get("method") + line + (reply.isEmpty() ? "" : " -> " + reply));
		byte[] body = (reply.isEmpty() ? "OK" : reply).getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(p.get("interface") == null ? 400 : 200, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	/** does what the request asks; the answer's text, empty for a plain OK */
	private synchronized String answer(Map<String, String> p) {
		String method = String.valueOf(p.get("method")).toLowerCase();
		String device = p.get("device.device");
		if (method.equals("deliverevent")) {
			if ("Reset".equals(p.get("sessionevent")))
				contacts.clear();
			else if ("Connected".equals(p.get("sessionevent"))) {
				contacts.put(device, UUID.randomUUID().toString().toUpperCase());
				return "contact " + contacts.get(device);
			} else if ("Disconnected".equals(p.get("sessionevent")))
				contacts.remove(device);
		} else if (method.equals("querycontactid"))
			return contacts.containsKey(device) ? "QueriedContactId:{" + contacts.get(device) + "}" : "no contact at " + device;
		return "";
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
