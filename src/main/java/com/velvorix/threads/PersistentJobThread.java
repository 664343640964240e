package com.velvorix.threads;

import com.velvorix.cscm.database.CSCMQueryHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public abstract class PersistentJobThread extends WatchedThread {
	private static Logger log = Logger.getLogger(PersistentJobThread.class);
	
	public void run() {
		log.info("Persistent Job Thread started");
		long nextTime = 0;
		// Each batch is scheduled from the start time of the one before, so a batch that takes
		// longer than its interval is followed at once by the next.
		while (!isExitRequested())
			if (System.currentTimeMillis() < nextTime) {
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ignored)
				{}
			} else {
				long lastStart = System.currentTimeMillis();
				CSCMQueryHelper qhsel = null;
				CSCMQueryHelper qhdel = null;
				StringBuffer selectquery = new 
					StringBuffer("select * from jobqueue where (");
				selectquery.append(getWhereClause());
				selectquery.append(") order by ");
				selectquery.append(getOrderBy()); 
				selectquery.append(" limit ");
				selectquery.append(Integer.toString(getMaxJobs())); 
				
				boolean anysuccessful = false;
				try {
					qhsel = new CSCMQueryHelper();
					qhdel = new CSCMQueryHelper();
					qhdel.prepareStatement("delete from jobqueue where jobid = ?");
					ResultSet rs = qhsel.executeQuery(selectquery.toString());
					boolean yorn = rs.next();
					while (yorn) {
						// Reads columns by position, so jobqueue must list jobid, jobtype, inum,
						// params first, in that order.
						int seq = rs.getInt(1);
						String jobtype = rs.getString(2);
						long inum = rs.getLong(3);
						String params = rs.getString(4);
						boolean unhandled = false;
						boolean successful = false;
						
						log.debug("Processing jobid="+seq +" jobtype="+jobtype
								+" inum="+inum+" params="+params);
						
						// process job
						try {
							if (process(jobtype, inum, params)) {
								successful = true;
								anysuccessful = true;
							}
						} catch (Exception e) {
							log.error("Unhandled exception in job handler. "
									+"jobid="+seq
									+" jobtype="+jobtype
									+" inum="+inum
									+" params="+params, e);
							unhandled = true;
						}
						
						// A job whose handler threw is dropped, not retried, so one bad job cannot
						// block the queue forever.
						if (successful || unhandled) {
							// delete the request to process the job
							// unhandled is deleted to avoid loops
							qhdel.setInt(1, seq);
							qhdel.executeUpdate();
						} else {
							// return to queue
							// so move to end of processing queue
							CSCMQueryHelper qhupd = null;
							try {
								qhupd = new CSCMQueryHelper();
								// A job that returns false gets a new submitted time, which moves
								// it behind the others under the default ordering of submitted,
								// jobid.
								qhupd.prepareStatement("update jobqueue set submitted=? where jobid = ?");
								qhupd.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
								qhupd.setInt(2, seq);
								qhupd.executeUpdate();
							} catch (SQLException e) {
								log.error("Error resubmitting job", e);
							} finally {
								if (qhupd != null)
									qhupd.close();
							}
						}
						yorn = rs.next();
					}
				} catch (Exception e) {
					log.error("Job thread broken", e);
				} finally {
					if (qhsel != null)
						qhsel.close();
					if (qhdel != null)
						qhdel.close();
					
					// If any job succeeded, the next batch comes after 1 s; otherwise after 10 s
					// by default.
					if (anysuccessful)
						nextTime = lastStart + getMinBatchIntervalms();
					else
						nextTime = lastStart + getIdleBatchIntervalms();
				}
			}
		log.info("Persistent Job Thread ended");
	}
	
	protected void addJob(String jobtype, long inum, String params) {
		CSCMQueryHelper qhadd = null;
		try {
			log.debug("Adding job of type="+jobtype +" for inum="+inum
					+" with params="+params);
			qhadd = new CSCMQueryHelper();
			qhadd.prepareStatement("insert into jobqueue (jobtype,inum,params,submitted) values(?,?,?,?)");
			qhadd.setString(1, jobtype);
			qhadd.setLong(2, inum);
			qhadd.setString(3, params);
			qhadd.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			qhadd.executeUpdate();
		} catch (SQLException e) {
			log.error("Cannot add job to queue", e);
		} finally {
			if (qhadd != null)
				qhadd.close();
		}
	}
	
	/** process the job
	 * @param jobtype from db
	 * @param inum  inum
	 * @param params params associated with job (if needed)
	 * @return true if job successfully completed, false otherwise
	 */
	public abstract boolean process(String jobtype, long inum, String params);

	/** @return a where clause (excluding where) that identifies the job types to
	 * be handled by this class (e.g. jobtype='leapfrogavailable')
	 */
	protected abstract String getWhereClause();
	
	/** @return an order by clause (excluding order by) that identifies the order
	 * in which jobs should be handled by this class. must be acceptable to the select query.
	 * e.g. submitted, priority desc
	 */
	protected String getOrderBy() {
		// jobid breaks ties between jobs that share the same submitted timestamp.
		return "submitted, jobid";
	}

	protected int getMaxJobs() {
		return 25;
	}
	
	protected int getMinBatchIntervalms() {
		return 1000;
	}
	
	protected int getIdleBatchIntervalms() {
		return 10000;
	}
}
