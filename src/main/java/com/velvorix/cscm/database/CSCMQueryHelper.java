/*
 * Builds one shared pooled PostgreSQL DataSource on first use and gives each helper instance its
 * own connection from it. Because getDataSource is synchronized, concurrent first calls create
 * only one pool, and later calls return the same DataSource.
 */
package com.velvorix.cscm.database;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.cscm.service.EncryptionUtil;
import com.velvorix.util.database.QueryHelper;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.DriverManagerConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.PoolableConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.PoolingDataSource;
import org.apache.tomcat.dbcp.pool.impl.GenericObjectPool;

public class CSCMQueryHelper extends QueryHelper {
	
	private static DataSource ds = null;
	private static Logger log = Logger.getLogger(CSCMQueryHelper.class);
	
	public synchronized static DataSource getDataSource() {
		
		if (ds == null) {
			
			// A missing driver is only logged, and setup continues.
			try {
				Class.forName("org.postgresql.Driver");
			} catch (ClassNotFoundException cnfe) {
				log.fatal("database driver missing: " + cnfe.getMessage());
			}

			CSCMProperties props = CSCMProperties.getInstance();
			String pPassword = props.getProperty("db.password");
			// Without a configured password a built-in default is used. Otherwise the stored value
			// is decrypted, and if that fails the error is logged and the stored value is used as
			// is.
			if (pPassword == null || pPassword.trim().equals("")) {
				pPassword = "DB_PASSWORD_PLACEHOLDER";		// default when no password is configured
			} else {
				try {
					pPassword = EncryptionUtil.decryptStrong(pPassword);
				} catch (Exception e) {
					log.fatal("postgres password decryption failed: " + e.getMessage());
				}
			}
			
			int pPort = 5432;
			if (CSCMProperties.isWindows()) pPort = 6432;
			
			String connurl = "jdbc:postgresql://127.0.0.1:" + pPort + "/eware";
			// The factory built below uses no statement pooling and no validation query, with
			// read-only off and auto-commit on.
			GenericObjectPool connectionPool = new GenericObjectPool(null);
			DriverManagerConnectionFactory connectionFactory = 
				new DriverManagerConnectionFactory(connurl, "eware", pPassword);
			// this constructor automatically sets itself as the factory
			PoolableConnectionFactory poolableConnectionFactory =
				new PoolableConnectionFactory(connectionFactory, connectionPool,
						null, null, false, true);
			ds = new PoolingDataSource(connectionPool);
		}
		return ds;
	}
	
	/**
	 * Takes one pooled connection into the inherited conn field, and any SQLException from getting
	 * it reaches the caller.
	 */
	public CSCMQueryHelper() throws SQLException {
		conn = getDataSource().getConnection();
		conn.setAutoCommit(true);		// having it this way causes each change to be committed individually
	}

}
