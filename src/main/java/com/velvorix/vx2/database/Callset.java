/*
 * Keeps named sets of inum records (callsets) in memory and in the callsets and csinums tables.
 * The first synchronized static call that needs the cache loads every callsets row into two maps,
 * one keyed by owning username and then name, the other by id. addCallset and deleteById keep both
 * maps and the database in step. Sets owned by a null username are shared with every user. Set
 * membership in csinums is written straight to the database and is not cached.
 */
package com.velvorix.vx2.database;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class Callset {

	private static Logger log = Logger.getLogger(Callset.class);

	/**
	 * Keyed by owner username, with null meaning shared; each inner map is sorted by callset name.
	 */
	private static HashMap<String, TreeMap<String, Callset>> byusermap = null;
	private static HashMap<Integer, Callset> idmap = null;
	/**
	 * Stays false if loading fails, so the next call rebuilds the maps from scratch and retries.
	 */
	private static boolean loaded = false;

	private int id;
	private String name;
	private String username;

	public static synchronized Callset[] getCallsets(String username) {
		initialise();
		TreeMap<String, Callset> tm = new TreeMap<String, Callset>();
		// Shared sets go in first, so a user's own set with the same name replaces the shared one;
		// the array comes back sorted by name.
		if (byusermap.containsKey(null)) {
			tm.putAll(byusermap.get(null));
		}
		if (byusermap.containsKey(username)) {
			tm.putAll(byusermap.get(username));
		}
		return tm.values().toArray(new Callset[tm.size()]);
	}
	public static synchronized Callset getById(int id) {
		initialise();
		return idmap.get(new Integer(id));
	}
	public static synchronized void deleteById(int id) {
		initialise();
		// The cache is changed before the database, and stays changed even if the delete fails.
		Callset cs = idmap.remove(new Integer(id));
		if (cs != null) {
			TreeMap tm = byusermap.get(cs.getUsername());
			if (tm != null) {
				tm.remove(cs.getName());
			}
		}
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from callsets where callsetid=?");
			qh.setInt(1, id);
			qh.executeUpdate();
		} catch (SQLException e) {
			log.error("SQL exception removing callset: " + e.getMessage());
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}
	
	/**
	 * One prepared statement is reused for each inum; the first SQLException ends the loop, and
	 * later inums stay in the set.
	 */
	public static synchronized void deleteFromCallset(int id, Set<Long> inums) {
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("delete from csinums where inum=? and callsetid=?");
			Iterator it = inums.iterator();
			while (it.hasNext()) {
				long inum = ((Long)it.next()).longValue();
				qh.setLong(1, inum);
				qh.setInt(2, id);
				qh.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("SQL exception deleting from callset: " + e.getMessage());
		} finally {
			if (qh != null) {
				qh.close();
			}
		}	
	}
	
	public static synchronized void add2Callset(int id, Set<Long> inums) {
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("insert into csinums values(?,?)");
			Iterator it = inums.iterator();
			while (it.hasNext()) {
				long inum = ((Long)it.next()).longValue();
				qh.setLong(1, inum);
				qh.setInt(2, id);
				// Per-row failures are swallowed so the remaining inserts still run; values go in
				// as (inum, callsetid), the same columns the delete uses.
				try {
					qh.executeUpdate();
				} catch (SQLException se) { } //ignore failures, e.g. records already in the callset
			}
		} catch (SQLException e) {
			log.error("SQL exception adding to callset: " + e.getMessage());
		} finally {
			if (qh != null) {
				qh.close();
			}
		}		
	}

	public static synchronized Callset addCallset(String name, String username) {
		initialise();
		Callset cs = null;
		// A shared set with this name wins over the user's own, and an existing set is returned
		// without touching the database.
		if ((cs = findExisting(name, null)) != null) {
			return cs;
		}
		if ((cs = findExisting(name, username)) != null) {
			return cs;
		}

		int id = 0;
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("insert into callsets (callsetname, username) values (?,?)");
			qh.setString(1, name);
			qh.setString(2, username);
			qh.executeUpdate();

			// currval gives the sequence's latest value in the current PostgreSQL session, taken
			// as the new id; id stays 0 on any failure and null is returned.
			ResultSet rs = qh.executeQuery("select currval('callsets_callsetid_seq')");
			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("SQL exception adding callset: " + e.getMessage());
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
		if (id != 0) {
			cs = new Callset(id, name, username);
			add(cs);
			return cs;
		}

		return null;
	}
	private static Callset findExisting(String name, String username) {
		if (byusermap.containsKey(username)) {
			return byusermap.get(username).get(name);
		}
		return null;
	}

	private static void initialise() {
		if (loaded) {
			return;
		}
		byusermap = new HashMap<String, TreeMap<String, Callset>>();
		idmap = new HashMap<Integer, Callset>();
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			ResultSet rs = qh.executeQuery("select * from callsets");
			while (rs.next()) {
				// Columns are read by position: id, name, username.
				add(new Callset(rs.getInt(1), rs.getString(2), rs.getString(3)));
			}
			loaded = true;
		} catch (SQLException e) {
			log.error("SQL exception initialising callsets: " + e.getMessage());
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}
	/**
	 * Updates both maps together; a set with the same owner and name replaces the earlier entry.
	 */
	private static void add(Callset cs) {
		TreeMap<String, Callset> tm = byusermap.get(cs.getUsername());
		if (tm == null) {
			tm = new TreeMap<String, Callset>();
			byusermap.put(cs.getUsername(), tm);
		}
		tm.put(cs.getName(), cs);
		idmap.put(cs.getId(), cs);
	}

	private Callset(int id, String name, String username) {
		this.id = id;
		this.name = name;
		this.username = username;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getUsername() {
		return username;
	}
}
