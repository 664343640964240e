/*
 * Drains the ewarequeue table in batches of up to ten rows ordered by eqid, forwarding each
 * command to the central replay server and deleting each row that succeeds. A failed row stays
 * queued and raises an alarm, so later passes retry it. When all ten rows of a full batch fail, a
 * blocked alarm is raised and the loop waits a minute. An empty queue waits ten seconds, and any
 * SQLException ends the thread.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.WatchedThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The thread that passes queued calls on to the central replay server.
 */
public class CentralDBThread extends WatchedThread {
	private static Logger log = Logger.getLogger(CentralDBThread.class);
	
	public void run() {
		log.info("Central DB thread started");
		long nextTime = 0;
		while (!isExitRequested()) {
        	try {
        		Thread.sleep(1000);
        	} catch (InterruptedException ie) {
            }
			// nextTime holds back the next batch; the loop keeps sleeping one second until it
			// passes.
			if (System.currentTimeMillis() < nextTime) {
				continue;
			}
			CSCMQueryHelper qh1 = null;
			CSCMQueryHelper qh2 = null;
			try {
				qh1 = new CSCMQueryHelper();
				qh2 = new CSCMQueryHelper();
				// The delete statement is prepared once per batch and reused for each successful
				// row.
				qh2.prepareStatement("delete from ewarequeue where eqid = ?");
				ResultSet rs = qh1.executeQuery("select * from ewarequeue order by eqid limit 10");
				int failed = 0;
	    		if (rs.next()) {
	    			do {
	    				int seq = rs.getInt(1);
	    				short cmd = rs.getShort(2);
	    				long param = rs.getLong(3);
	    				if (!process(cmd, param)) {
	    					log.warn("process returned false for eqid=" + seq + " param=" + param);
							Alarms.addFiltered(2, "cdb" + Long.toString(param), "alarms.cdb.upload", Long.toString(param), null);
	    					failed++;
	    				} else {
	    					qh2.setInt(1, seq);
	    					qh2.executeUpdate();
	    				}
	    			} while (rs.next());
	    			// Only a full batch can trigger this: if a batch of four rows all fail, failed
	    			// is 4 and the blocked alarm is cleared instead.
	    			if (failed == 10) {
	    				// The whole batch failed: stop processing for a while
	    				Alarms.addFiltered(3, "alarms.cdb.blocked", "alarms.cdb.blocked", null, null);
	    				nextTime = System.currentTimeMillis() + 1 * 60 * 1000; // pause for 1 minute
	    			} else {
	    				Alarms.clearFiltered("alarms.cdb.blocked", "alarms.cdb.unblocked", null, null);
	    			}
	    		} else {
					nextTime = System.currentTimeMillis() + 10 * 1000; // pause for 10 seconds
	    		}
			} catch (SQLException sqle) {
				log.error("Error processing call", sqle);
				// The finally block still closes both helpers before the loop is left.
				break;
			} finally {
				if (qh1 != null) {
					qh1.close();
				}
				if (qh2 != null) {
					qh2.close();
				}
			}
		}
		log.info("Central DB Thread ended");
	}
	
	private boolean process(short command, long param) {
		log.debug("processing c.db command " + command + " with param " + param);
		// Only command 1 is forwarded; any other command counts as done, so its row is deleted.
		switch (command) {
    		case 1:
    			return add(param);
    		default:
    			return true; // if you DONT recognise it, just eat it so it doesn't get re-processed.
		}
	}
	
	/**
	 * Calls the central replay server on this server's own local port, asking it to fetch the
	 * details for the given inum.
	 */
	private boolean add(long inum) {
		try {
			// create the URL
			URL url = new URL("http", 
							  SystemBean.getInstance().getCentralReplayServer(),
							  CSCMProperties.getLocalPort(), 
							  "/newdetails?uid=" + inum);
			
			// Open the connection
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			// Only HTTP 200 counts as success; any other status leaves the row queued for retry.
			return conn.getResponseCode() == 200;
		} catch (IOException ioe) {
			log.error("IOException accessing central db server: " + ioe.getMessage());
			return false;
		}
	}

}
