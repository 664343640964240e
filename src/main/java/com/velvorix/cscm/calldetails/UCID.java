/*
 * Packs a call ID made of three decimal groups into one long and prints it back in decimal forms.
 */
package com.velvorix.cscm.calldetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class UCID {
	private static Logger log = Logger.getLogger(UCID.class);

	private long universalcallid = 0;

	public UCID(long ucallid) {
		universalcallid = ucallid;
	}

	/**
	 * Reads from the right: the last 10 digits are g3, the 5 before them g2, and the rest g1,
	 * which must be 1 to 32767. For example, "1000010000000123" gives g1 1, g2 1 and g3 123.
	 */
	public UCID(String strucallid) throws NumberFormatException {
		long g1, g2, g3;

		if (strucallid == null) {
			throw new NumberFormatException();
		}
		strucallid = strucallid.trim();
		int len = strucallid.length();
		if (len < 16) {
			throw new NumberFormatException();
		}
		g1 = Long.parseLong(strucallid.substring(0, len - 15));
		if (g1 < 1) {
			throw new NumberFormatException();
		}
		g2 = Long.parseLong(strucallid.substring(len - 15, len - 10));
		g3 = Long.parseLong(strucallid.substring(len - 10, len));

		if ((g1 > Short.MAX_VALUE) || (g2 > 99999) || (g3 > 9999999999L)) {
			throw new NumberFormatException();
		}

		// g1 goes from bit 48 up, g2 from bit 32, and g3 in the low bits.
		universalcallid = (g1 << 48) | (g2 << 32) | g3;
	}

	public long longValue() {
		return universalcallid;
	}

	/**
	 * Unpacks the groups and prints g1 unpadded and g2 and g3 zero-padded to 5 and 10 digits, so
	 * the example above prints back as "1000010000000123".
	 */
	public String toString() {
		long g1 = (universalcallid >> 48) & 0x00007FFF;
		long g2 = (universalcallid >> 32) & 0x0000FFFF;
		long g3 = (universalcallid & 0xFFFFFFFFL);

		NumberFormat df5 = new DecimalFormat("00000");
		NumberFormat df10 = new DecimalFormat("0000000000");

		StringBuffer buf = new StringBuffer(22);
		buf.append(g1);
		buf.append(df5.format(g2));
		buf.append(df10.format(g3));
		return buf.toString();
	}

	/**
	 * Like toString, but g1 is also padded to 5 digits, giving "00001000010000000123" for the
	 * example.
	 */
	public String toFullString() {
		long g1 = (universalcallid >> 48) & 0x00007FFF;
		long g2 = (universalcallid >> 32) & 0x0000FFFF;
		long g3 = (universalcallid & 0xFFFFFFFFL);

		NumberFormat df5 = new DecimalFormat("00000");
		NumberFormat df10 = new DecimalFormat("0000000000");

		StringBuffer buf = new StringBuffer(22);
		buf.append(df5.format(g1));
		buf.append(df5.format(g2));
		buf.append(df10.format(g3));
		return buf.toString();
	}

	public String toRawString() {
		return String.valueOf(universalcallid);
	}

}
