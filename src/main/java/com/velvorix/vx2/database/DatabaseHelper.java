/*
 * Base for database access: subclasses supply login checks, searches and the per-user restriction,
 * while this class builds the filter part of a WHERE clause and handles its bound values.
 * buildFilterWhere refills the params field, which applyParams and getParams then read. Per query,
 * buildFilterWhere runs first and the other two follow, and concurrent queries on one instance
 * would overwrite each other's params.
 */
package com.velvorix.vx2.database;

import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.utils.layout.Layout;
import com.velvorix.utils.session.SessionState;
import com.velvorix.vx2.layout.FilterSettings;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DatabaseHelper {
	
	private static Logger log = Logger.getLogger(DatabaseHelper.class);
	
	/**
	 * Values from the last buildFilterWhere call, in ? order; null until it first runs.
	 */
	protected List params;
	
	public static DatabaseHelper getHelper() {
		return null;
	}
	
	public abstract int checkPassword(String username, String epassword);
	
	public abstract boolean updatePassword(String username, String oldPassword, String newPassword);
	
	public abstract CachedResultSet getResults(SessionState ss) throws SQLException;
	
	public abstract CachedResultSet getUnderResults(long inum, String colname, SessionState ss) throws SQLException;
	
	protected abstract String buildRestrictionWhere(String username);
	
	protected String buildFilterWhere(Layout layout, FilterSettings settings) {
        StringBuffer sb = new StringBuffer();
        params = new ArrayList();
        for (int i=0; i<layout.getFilterCount(); i++) {
            // Filter i from the layout is paired with setting i; each setting appends its SQL to
            // sb and its values to params.
            settings.getSetting(i).appendSql(layout.getFilter(i), sb, params);
        }
        return sb.toString();
    }
	
	protected void applyParams(QueryHelper qh) throws SQLException {
        java.util.Iterator it = params.iterator();
        int index = 0;
        while (it.hasNext()) {
            Object o = it.next();
            index++;
            log.debug("param " + index + "=" + o.toString());
            // Only String, Float, Date and Long are bound; any other type is skipped but still
            // takes an index.
            if (o instanceof String) {
                qh.setString(index, (String)o);
            } else if (o instanceof Float) {
                qh.setFloat(index, ((Float)o).floatValue());
            } else if (o instanceof Date) {
                // Dates are sent as Timestamps so the time of day is kept.
                qh.setTimestamp(index, new Timestamp(((Date)o).getTime()));
            } else if (o instanceof Long) {
            		qh.setLong(index, ((Long)o).longValue());
            }
        }
    }
	
	protected String getParams(String orig) throws SQLException {
		StringBuffer sb = new StringBuffer(orig);
		int n = 1;
		// Each ? first becomes a numbered marker, so a ? inside a later value is not mistaken for
		// a placeholder; e.g. "a=? and b=?" becomes "a={1} and b={2}".
		while (sb.indexOf("?") != -1) {
			sb.replace(sb.indexOf("?"), sb.indexOf("?") + 1, "{" + Integer.toString(n) + "}");
			n++;
		}
		
		Iterator it = params.iterator();
		int index = 0;
		while (it.hasNext()) {
			Object o = it.next();
			index++;
			log.debug("param " + index + "=" + o.toString());
			String p = null;
            if (o instanceof String) {
            	// Strings are quoted and other values written bare; in the shown code the result
            	// only goes to the audit log and is not executed.
            	p = "'" + (String)o + "'";
            } else if (o instanceof Float) {
            	p = o.toString();
            } else if (o instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            	p = sdf.format((Date)o);
            } else if (o instanceof Long) {
            	p = o.toString();
            }
			int startpos = sb.indexOf("{" + index + "}");
			sb.replace(startpos, startpos + ("{" + index + "}").length(), p);
		}
		return sb.toString();
	}
}
