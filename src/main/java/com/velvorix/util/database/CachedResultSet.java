package com.velvorix.util.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An in-memory copy of a query result, or a table built by hand, that can be sorted and paged.
 * Rows are numbered from 0; columns from 1, as in JDBC.
 */
public class CachedResultSet {

	private String[] colnames;
	private ArrayList<CachedRow> rows = new ArrayList<CachedRow>();
	/**
	 * Column 1 unless set; columns count from 1.
	 */
	private int sortcol = 1;

	/** Reads every row of the result set now. */
	public CachedResultSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		colnames = new String[md.getColumnCount()];
		for (int i = 0; i < colnames.length; i++) {
			// JDBC column indexes start at 1.
			colnames[i] = md.getColumnName(i + 1);
		}
		while (rs.next()) {
			Object[] values = new Object[colnames.length];
			for (int i = 0; i < values.length; i++) {
				// getObject keeps the driver's Java type, which drives both formatting and
				// sorting.
				values[i] = rs.getObject(i + 1);
			}
			AddRow(values);
		}
	}

	/** An empty table with the given column names. */
	public CachedResultSet(String[] colnames) {
		this.colnames = colnames;
	}

	public void AddRow(Object[] values) {
		// Each row keeps a reference to this set.
		rows.add(new CachedRow(this, values));
	}

	public int getRows() {
		return rows.size();
	}

	public CachedRow getRow(int row) {
		return rows.get(row);
	}

	/**
	 * The column number (from 1) of the named column, ignoring case.
	 * @throws IllegalArgumentException for an unknown or null name
	 */
	public int getColByName(String name) {
		// A null name skips the loop and throws, as an unknown name does.
		for (int i = 0; name != null && i < colnames.length; i++) {
			if (colnames[i].equalsIgnoreCase(name)) return i + 1;
		}
		throw new IllegalArgumentException("no column " + name);
	}

	public void setSortcol(int col) {
		sortcol = col;
	}

	/** Stable sort on the sort column; nulls come first when ascending. */
	public void sort(final boolean ascending) {
		// Collections.sort is stable, so sorting on several columns in turn gives a multi-key
		// order.
		Collections.sort(rows, new Comparator<CachedRow>() {
			public int compare(CachedRow r1, CachedRow r2) {
				int c = compareValues(r1.getColumn(sortcol).getValue(), r2.getColumn(sortcol).getValue());
				// Negating reverses the whole order, so nulls come last when descending.
				return ascending ? c : -c;
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object o1, Object o2) {
		if (o1 == null) return o2 == null ? 0 : -1;
		if (o2 == null) return 1;
		// Same class only: e.g. Integer against Long falls to the numeric comparison below.
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
			return ((Comparable) o1).compareTo(o2);
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		// Mixed types that are not both numbers compare by their text.
		return o1.toString().compareTo(o2.toString());
	}

	/** Keeps only the first row for each value of the column. */
	public void removeDups(int col) {
		Set<String> seen = new HashSet<String>();
		for (Iterator<CachedRow> it = rows.iterator(); it.hasNext();) {
			// Values are compared as text, so null and an empty string count as the same value.
			if (!seen.add(it.next().getColumn(col).toString())) it.remove();
		}
	}
}
