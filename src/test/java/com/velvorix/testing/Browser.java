/*
 * get and post both go through send, which opens a fresh connection to RunningApp.URL plus the
 * path, replays the stored cookie, writes any form, and stores status and page. Redirects come
 * back as their own status rather than being followed.
 */
package com.velvorix.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A browser for the running app: keeps its session cookie, follows no redirects, and keeps the
 * status and the text of the last answer.
 */
public class Browser
{
	/**
	 * Only the name=value part of the latest Set-Cookie is kept; it stays null until the server
	 * sets one.
	 */
	private String cookie = null;
	public int status;
	public String page;

	public String get(String path) throws IOException
	{
		return send(path, null);
	}

	/** POSTs the name/value pairs as a form. */
	public String post(String path, String... nameValues) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// The arguments are pairs; an odd count throws at nameValues[i + 1]. For example,
		// "a","1","b","x y" gives "a=1&b=x+y".
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
				.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		return send(path, sb.toString());
	}

	private String send(String path, String form) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(RunningApp.URL + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes("UTF-8"));
			}
		}
		// getResponseCode sends the request, so it must come before the headers or body are read.
		status = c.getResponseCode();
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		// For 4xx and 5xx, getInputStream throws, so the body comes from the error stream; that
		// stream may be null, which leaves page empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
		}
		page = out.toString("UTF-8");
		return page;
	}
}
