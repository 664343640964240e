package com.velvorix.util.database;

/**
 * One row of a {@link CachedResultSet}. Columns are numbered from 1, as in JDBC.
 */
public class CachedRow {

	private CachedResultSet crs;
	private CachedItem[] items;

	CachedRow(CachedResultSet crs, Object[] values) {
		this.crs = crs;
		items = new CachedItem[values.length];
		for (int i = 0; i < values.length; i++) {
			items[i] = new CachedItem(values[i]);
		}
	}

	public CachedItem getColumn(int col) {
		// Columns count from 1, so getColumn(1) is items[0]. Column 0, or one past the last,
		// throws ArrayIndexOutOfBoundsException.
		return items[col - 1];
	}

	public CachedItem getColumn(String name) {
		return getColumn(crs.getColByName(name));
	}
}
