/*
 * Database-backed login, password and search operations for CSCM users, built on DatabaseHelper's
 * filter and parameter handling. checkPassword returns an int code: 0 rejected, 1 accepted with no
 * stored password or as a new first administrator, 2 wrong password or SQL failure, 3 password
 * matched; updatePassword relies on it. getResults and getUnderResults build SQL from the session
 * layout's view, the user's restriction and the filters, write an audit entry and return a
 * CachedResultSet after removeDups on the inum column. checkAPIPassword computes an "API-" hex
 * token and stores it when the user has no password yet.
 */
package com.velvorix.vx2.database;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.admin.Users;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.CachedResultSet;
import com.velvorix.util.database.QueryHelper;
import com.velvorix.util.html.HTMLUtils;
import com.velvorix.utils.session.SessionState;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class CSCMHelper extends DatabaseHelper {
	
	private static Logger log = Logger.getLogger(CSCMHelper.class);
	
	public int checkPassword(String username, String epassword) {
		//first check for NTLM authentication (and reject the request immediately if allowed)
		SystemBean sb = SystemBean.getInstance();
		char domainChar = '\\';
		boolean kerberos = sb.isKerberos(); //always SSO
		if (kerberos) {
			domainChar = '@';
		}
		boolean isDomainUser = (username.indexOf(domainChar) != -1);
		// A domain user arriving with a real password instead of the NTLM placeholder is refused
		// when SSO or Kerberos is on, so such users have to come through the NTLM path.
		if (isDomainUser && !epassword.equals("NTLMDummyPassword") && 
				(CSCMProperties.getBoolean("sso.enabled", false) || kerberos)) {
			return 0;
		}
		
		Users sysusers = sb.getUsers();
		// Local (non-domain) accounts are refused outright when the user list disallows them.
		if (!isDomainUser && !sysusers.isLocalAccountAllowed()) {
			return 0;
		}
				
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select password, role from users where username = ?");
			qh.setString(1, username);
	
			ResultSet rs = qh.executeQuery();
			if (!rs.next()) {
				//username NOT found in database: if we came here through NTLM,
				//it means the client allows NTLM *fallback*
				if (epassword.equals("NTLMDummyPassword")) {
					return 0;
				}
				
				//if there are no administrators yet, add first user as administrator
				Users users = sb.getUsers();
				if (users.getAdministrators() == 0) {
					// Returns 1, the same code as a user without a stored password, so
					// updatePassword treats this new user as accepted.
					users.add(null, username, 1, "", "", false, null);
					return 1;
				}
				//else, auth failed
				return 0;
			}
	
			String dbPassword = rs.getString(1);
			//check replay permissions (role 1 is administrator)
			if (!sysusers.isReplayAllowed() && (rs.getInt(2) != 1)) {
				return 0;
			}
	
			// An empty or null stored password accepts any epassword; otherwise the comparison is
			// exact and case-sensitive.
			if (dbPassword == null || dbPassword.length() == 0) {
				//no password set for user
				return 1;
			} else if (dbPassword.equals(epassword)) {
				//password is set and matches
				return 3;
			} else {
				//password is set but does not match
				return 2;
			}
		} catch (SQLException se) {
			log.error("sql exception in authenticating user " + se.getMessage());
			// SQL errors map to 2, the same code as a wrong password, while other exceptions map
			// to 0.
			return 2;
		} catch (Exception e) {
			log.error("Exception authenticating user " + e.getMessage(), e);
			return 0;
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}
	
	public boolean updatePassword(String username, String oldPassword, String newPassword) {
		QueryHelper qh = null;
		int check = checkPassword(username, oldPassword);
		// Only codes 1 and 3 allow the change, so a user with no stored password can set one with
		// any old password; checkPassword may also add a first administrator as a side effect.
		if (check != 0 && check != 2) {
			try {
				qh = new CSCMQueryHelper();
				qh.prepareStatement("update users set password = ? where username = ?");
				qh.setString(1, newPassword);
				qh.setString(2, username);
				qh.executeUpdate();
			} catch (SQLException e) {
				log.error("sql exception changing password: " + e.getMessage());
				return false;
			} finally {
				if (qh != null) {
					qh.close();
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	public CachedResultSet getResults(SessionState ss) throws SQLException {
		// The view name, restriction and limit are concatenated into the SQL; only filter values
		// are bound as ? parameters. Filter fragments follow the parenthesised restriction
		// directly, so each fragment has to carry its own leading connector.
		String query = "select * from " + ss.getLayout().getView()
			+ " where ("
			+ "(" + buildRestrictionWhere(ss.getUsername()) + ")"
			+ buildFilterWhere(ss.getLayout(), ss.getSettings())
			+ ") "
			+ " limit " + getLimit();
			log.debug(query);
			// Runs after buildFilterWhere has filled params; getParams produces a copy of the
			// query with values written in, for the audit entry.
			Audit.logSearch(ss.getUsername(), HTMLUtils.escapeHtmlSpecials(getParams(query)));
			QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement(query);
			// Binds params in list order, matching the order of the ? marks buildFilterWhere
			// produced.
			applyParams(qh);
			CachedResultSet crs = new CachedResultSet(qh.executeQuery());
			crs.removeDups(crs.getColByName("inum"));
			return crs;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}
	
	public CachedResultSet getUnderResults(long inum, String colname, SessionState ss) throws SQLException {
        //calculate the startedat window, 24 hours up and down
        Timestamp ts = null, d1 = null, d2 = null;
        String column = null;
        QueryHelper qh1 = null;

        try {
                qh1 = new CSCMQueryHelper();
                // Reads the row's startedat and resolves colname case-insensitively to the
                // spelling in the metadata, so only a real column name of the view is later
                // concatenated into SQL.
                qh1.prepareStatement("select * from " + ss.getLayout().getView() + " where inum=?");
                qh1.setLong(1, inum);
                ResultSet rs = qh1.executeQuery();
                if (rs.next()) {
                        ts = rs.getTimestamp("startedat");
                        ResultSetMetaData md = rs.getMetaData();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                                if (md.getColumnName(i).equalsIgnoreCase(colname)) {
                                        column = md.getColumnName(i);
                                        break;
                                }
                        }
                } else {
                        // Without a row for this inum there is no time window to build.
                        throw new SQLException("cannot get startedat");
                }
                if (column == null) {
                        throw new SQLException("unknown column");
                }
        } catch (SQLException e) {
                throw e;
        } finally {
                if (qh1 != null) {
                        qh1.close();
                }
        }
        // Window is startedat plus or minus 86,400,000 ms, exclusive at both ends in the query;
        // e.g. startedat at 12:00 on day N matches rows after 12:00 on day N-1 and before 12:00 on
        // day N+1.
        d1 = new Timestamp(ts.getTime() - (60 * 60 * 24 * 1000)); //hardcoded 24 hours
        d2 = new Timestamp(ts.getTime() + (60 * 60 * 24 * 1000));
        // The subquery yields the chosen inum's value in that column; if that inum has several
        // different values there, the scalar subquery returns more than one row and the database
        // rejects the query.
        String query = "select * from " + ss.getLayout().getView() + " where "
                + "((" + buildRestrictionWhere(ss.getUsername()) + ") "
                + "and startedat>? and startedat<? and "
                + column + "=(select distinct " + column + " from " + ss.getLayout().getView()
                + " where inum=?)) "
        	+ " limit " + getLimit();
        log.debug(query);
        QueryHelper qh = null;
        try {
	        qh = new CSCMQueryHelper();
	        qh.prepareStatement(query);
	        qh.setTimestamp(1, d1);
	        qh.setTimestamp(2, d2);
	        qh.setLong(3, inum);
	        // The audit text comes from getRoughSQL because these parameters are set directly
	        // rather than through params.
	        Audit.logSearch(ss.getUsername(), HTMLUtils.escapeHtmlSpecials(getRoughSQL(query, d1, d2, inum)));
	        CachedResultSet crs = new CachedResultSet(qh.executeQuery());
	        crs.removeDups(crs.getColByName("inum"));
	        return crs;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
	}
	
	private int getLimit() {
		int limit = 100;
		try {
			// Falls back to 100 when viewerx.limit is missing or not an integer.
			limit = Integer.parseInt(CSCMProperties.getInstance().getProperty("viewerx.limit", "100"));
		} catch (NumberFormatException nfe) {
			log.error("viewerx.limit invalid: " + nfe.getMessage());
		}
		return limit;
	}

	private String getRoughSQL(String query, Timestamp d1, Timestamp d2, long inum) {
		StringBuffer sb = new StringBuffer(query);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Each replace hits the first remaining ?, so the values go in the same order as the
		// setTimestamp and setLong calls.
		sb.replace(sb.indexOf("?"), sb.indexOf("?") + 1, "'" + sdf.format(d1) + "'");
		sb.replace(sb.indexOf("?"), sb.indexOf("?") + 1, "'" + sdf.format(d2) + "'");
		sb.replace(sb.indexOf("?"), sb.indexOf("?") + 1, "'" + Long.toString(inum) + "'");
		return sb.toString();
	}
	
	protected String buildRestrictionWhere(String username) {
		// The returned text is placed in parentheses as a SQL condition in every search, narrowing
		// the rows this user sees.
		return SystemBean.getInstance().getUsers().get(username).getRestriction();
	}

	public boolean checkAPIPassword(String username, String password) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			log.error("Failed to get an instance of the MD5 algorithm", e);
			return false;
		}
		md5.update("".getBytes());
		md5.update(username.getBytes());
		md5.update(password.getBytes());
		byte[] digest = md5.digest();
		StringBuffer sb = new StringBuffer(40);
		sb.append("API-");
		for (byte b : digest) {
			// toHexString drops leading zeros, so bytes below 0x10 give one character and the
			// token length varies; e.g. 0x0A becomes "a".
			sb.append(Integer.toHexString(b & 0xFF));
		}
		String putative = sb.toString();
		QueryHelper qh = null;
		String dbPassword = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select password from users where username = ?");
			qh.setString(1, username);
			ResultSet rs = qh.executeQuery();
			if (!rs.next()) {
				return false;
			}
			dbPassword = rs.getString(1);
		} catch (SQLException e) {
			log.error("SQLException checking API user password: " + e.getMessage());
			return false;
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
		// An empty stored password is taken as first use: the computed token is stored and the
		// result of that save is returned.
		if (dbPassword == null || dbPassword.length() == 0) {
			return setAPIPassword(username, putative);
		}
		// The stored token is compared case-insensitively.
		return putative.equalsIgnoreCase(dbPassword);
	}
	/**
	 * Writes the token as the user's password; returns true unless the update throws SQLException.
	 */
	private boolean setAPIPassword(String username, String password) {
		QueryHelper qh = null;
		try {
			qh = new CSCMQueryHelper();
			qh.prepareStatement("update users set password = ? where username = ?");
			qh.setString(1, password);
			qh.setString(2, username);
			qh.executeUpdate();
		} catch (SQLException e) {
			log.error("sql exception changing password: " + e.getMessage());
			return false;
		} finally {
			if (qh != null) {
				qh.close();
			}
		}
		return true;
	}
}
