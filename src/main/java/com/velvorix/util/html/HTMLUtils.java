package com.velvorix.util.html;

/**
 * HTML helpers.
 */
public class HTMLUtils {

	/** Escapes the characters that are special in HTML text and attributes; null gives "". */
	public static String escapeHtmlSpecials(String s) {
		if (s == null) return "";
		// Sized for the unescaped text; the buffer grows as entities are added.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Single quotes are escaped too, so the result fits attributes quoted with either
			// mark.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
