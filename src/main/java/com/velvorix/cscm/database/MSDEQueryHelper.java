package com.velvorix.cscm.database;

import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.util.database.QueryHelper;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.DriverManagerConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.PoolableConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.PoolingDataSource;
import org.apache.tomcat.dbcp.pool.impl.GenericObjectPool;

/** Query helper connected to the MSDE database. */ 

public class MSDEQueryHelper extends QueryHelper {

	/** Singleton data source - shared amongst all instances of this class */
	private static DataSource ds = null;
	private static Logger log = Logger.getLogger(MSDEQueryHelper.class);

    /**
     * Create and return the data source "ds".
     * @return the data source, or null if the database driver is missing
     */
    public static synchronized DataSource getDataSource() {
    	// The pool is built only once, on the first call. Callers share it, and the synchronized
    	// method keeps two threads from building two pools.
    	if (ds == null) {
        	CSCMProperties props = CSCMProperties.getInstance();
        	String dbclass = props.getProperty("msde.class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
            String password;
            try {
                Class.forName(dbclass);
	        } catch(ClassNotFoundException e) {
	            log.fatal("database driver missing: " + e.getMessage());
	            // Returns null while ds is still unset, so every call retries loading the driver.
	            // Callers that use the result directly will then get a NullPointerException.
	            return null;
	        }
            password = props.getProperty("msde.password", "MSDE_PASSWORD_PLACEHOLDER");
            String url = CSCMProperties.getInstance().getProperty("msde.connection", "jdbc:sqlserver://localhost\\\\CONTACTSTORE;DatabaseName=eware");
            log.debug("Connecting to MSDE with " + url);
            GenericObjectPool connPool = new GenericObjectPool(null);
            DriverManagerConnectionFactory connFac = new DriverManagerConnectionFactory(url, "eware", password);
            // The factory registers itself with connPool. Its result is not used, but the call is
            // still needed. The flags set connections to read-write (readOnly false) and
            // auto-commit on.
            new PoolableConnectionFactory(connFac, connPool, null, null, false, true);
            ds = new PoolingDataSource(connPool);
    	}
    	return ds;
    }
    
    
    /** Connects to the MSDE database via the shared data source.
     * @throws SQLException on database access fault */
	public MSDEQueryHelper() throws SQLException {
		super();
        conn = getDataSource().getConnection();
        // Auto-commit is on, so each statement on this helper commits at once.
        conn.setAutoCommit(true);
	}
}
