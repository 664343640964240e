/*
 * Wraps one column value and turns it into text, either as it is or through a Formatter whose
 * overload is chosen by the value's runtime type.
 */
package com.velvorix.util.database;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One value of a {@link CachedRow}, shown plain or through a formatter chosen by its type.
 */
public class CachedItem {

	/** Turns each kind of value into text. */
	public static interface Formatter {
		public String format(String s);
		public String format(long l);
		public String format(double d);
		public String format(boolean b);
		public String format(Timestamp t);
		public String formatNull();
	}

	private Object value;

	public CachedItem(Object value) {
		this.value = value;
	}

	Object getValue() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}

	public String toString(Formatter f) {
		if (value == null) return f.formatNull();
		if (value instanceof String) return f.format((String) value);
		// These are checked before the general Number case so that fractions reach the double
		// overload: 2.5 gives format(2.5), not format(2).
		if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
			return f.format(((Number) value).doubleValue());
		}
		if (value instanceof Number) return f.format(((Number) value).longValue());
		if (value instanceof Boolean) return f.format(((Boolean) value).booleanValue());
		if (value instanceof Timestamp) return f.format((Timestamp) value);
		// Timestamp extends Date, so its own check must come first; any other Date becomes a
		// Timestamp of the same millisecond.
		if (value instanceof Date) return f.format(new Timestamp(((Date) value).getTime()));
		return f.format(value.toString());
	}
}
