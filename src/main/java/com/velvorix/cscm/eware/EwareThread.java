/*
 * Runs a single background loop that drains the ewarequeue table in batches, sending add and
 * delete call commands to an EwareHelper when eWare is enabled, or else to a central replay server
 * over HTTP. A queue row is deleted only after its command succeeds, so failed rows are retried on
 * a later pass. On every wake-up the loop first runs the post-call-tag jobs that other threads
 * queued through addPostCallTag; each job updates a recording, reinserts it in the database and
 * queues it for eWare. The delay before the next pass depends on how the batch went, and an
 * SQLException ends the loop.
 */
package com.velvorix.cscm.eware;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.cscm.engine.DatabaseHelper;
import com.velvorix.threads.WatchedThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * EwareThread.
 * 
 * <code>Thread</code> that periodically picks up calls from the ewarequeue
 * database table and passes them on to the eWare helper or the central replay
 * server.
 * 
 */
public class EwareThread extends WatchedThread {
    private static Logger log = Logger.getLogger(EwareThread.class);

    /** Alarm for Eware link down */
    public static final String LINK_DOWN = "alarms.eware.linkdown";
    /** Alarm for Eware link up */
    public static final String LINK_UP = "alarms.eware.linkup";
    /** encoded value for the add command */
    public static final short COMMAND_ADDCALL = 1;
    /** encoded value for the delete command */
    public static final short COMMAND_DELCALL = 2;
    /** number of queue rows read per pass */
    public static final int BATCH_SIZE = 25;

    private EwareHelper helper;

    /**
     * Static list shared by callers of addPostCallTag and the run loop; every access synchronizes
     * on the list itself.
     */
    private static final ArrayList<PostCallTagJob> postcalltagjobs = new ArrayList<PostCallTagJob>();

    private static EwareThread theInstance = null;

    /**
     * Obtain singleton eware thread instance.
     * 
     * @return singleton instance of EwareThread.
     */
    public static synchronized EwareThread getInstance() {
        // Lazy creation under the class lock, so concurrent callers get the same instance; the
        // thread is not started here.
        if (theInstance == null)
            theInstance = new EwareThread();
        return theInstance;
    }

    private EwareThread() {
    }

    /**
     * Thread main loop.
     */
    @Override
    public void run() {
        log.info("DB Thread started");
        // Zero makes the first pass run without waiting.
        long nextTime = 0L;
        helper = null;
        while (!isExitRequested()) {
            try {
                final long delay = nextTime - System.currentTimeMillis();
                if (delay > 0) {
                    // Sleeps in slices of at most one second, so exit requests and tag jobs are
                    // noticed quickly even during a back-off; with 60000 ms left, the loop wakes
                    // about 60 times.
                    Thread.sleep((delay > 1000 ? 1000 : delay));
                }
            } catch (final InterruptedException e) {
                // ignored, the loop checks for exit requests
            }
            PostCallTagJob job;
            // Tag jobs are drained before the time check below, so the queue's back-off never
            // delays them.
            while ((job = getPostCallTagJob()) != null) {
                job.execute();
            }
            if (System.currentTimeMillis() < nextTime)
                continue;

            if (BaseEwareHelper.isEwareEnabled()) {
                // The helper is kept across passes and is only rebuilt after it has been set to
                // null, for example after a batch in which everything failed.
                if (helper == null) {
                    // The link flag stays false while connecting; if construction fails, a
                    // severity 3 alarm is raised and run returns at once, skipping the
                    // end-of-thread logging and link reset.
                    SystemBean.getInstance().seteWareLinkUp(false);
                    try {
                        helper = new EwareHelper();
                    } catch (SQLException e) {
                        Alarms.addFiltered(3, LINK_DOWN,
                                LINK_DOWN, e.getMessage(), null);
                        return;
                    }
                    SystemBean.getInstance().seteWareLinkUp(true);
                    Alarms.clearFiltered(LINK_DOWN, LINK_UP, null, null);
                }
            } else {
                // Dropping the helper sends later add rows to the central replay server, if one is
                // set.
                helper = null;
            }

            // With no eWare and no central server the queue is left untouched, and it is polled
            // again in 10 seconds.
            if (helper == null && getCRS() == null) {
                nextTime = System.currentTimeMillis() + 10000L;
                continue;
            }

            CSCMQueryHelper qh1 = null;
            CSCMQueryHelper qh2 = null;
            try {
                qh1 = new CSCMQueryHelper();
                // A second helper is needed because qh1 keeps the batch result set open while this
                // one's prepared delete is reused for each successful row.
                qh2 = new CSCMQueryHelper();
                qh2.prepareStatement("delete from ewarequeue where eqid = ?");
                // select in batches of BATCH_SIZE
                ResultSet rs = qh1.executeQuery("select * from ewarequeue order by eqid limit "
                        + Integer.toString(BATCH_SIZE));
                int failed = 0, succeeded = 0;
                if (rs.next()) {
                    // Disk media is checked only when a helper exists; if it is not found, the
                    // pass is treated as a database failure, which ends the loop.
                    if (helper == null || helper.findDiskMedia()) {
                        do {
                            // Columns are read by position: queue id, command code, and the inum
                            // parameter.
                            int seq = rs.getInt(1);
                            short cmd = rs.getShort(2);
                            long param = rs.getLong(3);
                            if (!process(cmd, param)) {
                                log.warn("process returned false for eqid="
                                        + seq + " param=" + param);
                                // The alarm key includes the inum, so each failing call is
                                // filtered separately; its row stays queued.
                                Alarms.addFiltered(
                                        2,
                                        "cdb" + Long.toString(param),
                                        "alarms.cdb.upload",
                                        helper != null ? "setting.calls.ewareserver"
                                                : "setting.calls.crs", Long
                                                .toString(param));
                                failed++;
                            } else {
                                qh2.setInt(1, seq);
                                qh2.executeUpdate();
                                succeeded++;
                            }
                        } while (rs.next());
                        if (failed == BATCH_SIZE) {
                            // none of a full batch processed, back off and drop the helper
                            Alarms.addFiltered(
                                    3,
                                    "alarms.cdb.blocked",
                                    "alarms.cdb.blocked",
                                    helper != null ? "setting.calls.ewareserver"
                                            : "setting.calls.crs",
                                    Integer.toString(BATCH_SIZE));
                            nextTime = System.currentTimeMillis() + 60000;
                            helper = null;
                        } else {
                            // Worked cases: 25 of 25 succeed gives 100 ms; 10 of 10 succeed gives
                            // 1 s; 3 fail with none succeeding gives 60 s and drops the helper; 20
                            // succeed and 5 fail gives 1 s.
                            if (succeeded == BATCH_SIZE) {
                                // succeeded for all of a full batch, keep going at higher speed
                                nextTime = System.currentTimeMillis() + 100;
                            } else if (failed > 0 && succeeded == 0) {
                                // everything failed, back off and drop the helper
                                nextTime = System.currentTimeMillis() + 60000;
                                helper = null;
                            } else {
                                // either we succeeded for partial batch or partial failure, go at low speed
                                nextTime = System.currentTimeMillis() + 1000;
                            }
                            // Cleared in each outcome except a full batch of failures, including
                            // the all-failed partial batch.
                            Alarms.clearFiltered(
                                    "alarms.cdb.blocked",
                                    "alarms.cdb.unblocked",
                                    helper != null ? "setting.calls.ewareserver"
                                            : "setting.calls.crs",
                                    Integer.toString(BATCH_SIZE));
                        }
                    } else {
                        throw new SQLException("findDiskMedia");
                    }
                } else {
                    // nothing to do for a while
                    nextTime = System.currentTimeMillis() + 10000L;
                }
            } catch (SQLException e) {
                // Only queue access and the disk media check reach here, because process catches
                // helper SQLExceptions itself.
                log.warn("SQLException code = " + e.getErrorCode());
                // error code 1205 raises a lower level alarm
                Alarms.addFiltered(
                        e.getErrorCode() == 1205 ? 1
                                : 3, LINK_DOWN, LINK_DOWN,
                        e.getMessage(), null);
                // Leaves the main loop for good, so the thread ends and the link is reported down.
                break;
            } finally {
                // Closed in finally so both helpers are released after an exception as well as
                // after a normal pass.
                if (qh1 != null)
                    qh1.close();
                if (qh2 != null)
                    qh2.close();
            }
        }
        log.info("DB Thread ended");
        SystemBean.getInstance().seteWareLinkUp(false);
    }

    /**
     * Add post call tag job to the queue. The job is executed by this thread,
     * which updates the recording and schedules it for eware upload.
     * 
     * @param inum
     *            call recording number
     * @param tag
     *            unify call tag data
     */
    public void addPostCallTag(long inum, String tag) {
        synchronized (postcalltagjobs) {
            PostCallTagJob job = new PostCallTagJob(inum, tag);
            postcalltagjobs.add(job);
        }
    }

    // takes 1st element from postcalltagjobs in a thread-safe manner
    private PostCallTagJob getPostCallTagJob() {
        synchronized (postcalltagjobs) {
            // remove(0) takes the oldest job first, so jobs run in the order they were added.
            if (postcalltagjobs.size() > 0)
                return postcalltagjobs.remove(0);
            return null;
        }
    }

    // executes one queued command; false keeps the row in the queue
    private boolean process(short command, long param) {
        log.debug("processing command " + command + " with param " + param);
        try {
            // Unknown command codes return true, so their rows are deleted instead of being
            // retried on every pass.
            switch (command) {
            case COMMAND_ADDCALL:
                return helper == null ? addCentralDB(param) : helper
                        .insert(param);
            case COMMAND_DELCALL:
                // Without a helper there is nothing to delete remotely, so the row is simply
                // dropped from the queue.
                return helper == null ? true : helper.delete(param);
            default:
                return true;
            }
        } catch (SQLException sqe) {
            // Falls through to return false, which keeps the row queued and makes the caller raise
            // a per-inum alarm.
            log.error("SQLException on inum " + param, sqe);
        }
        return false;
    }

    /**
     * Returns the trimmed setting, or null when it is unset or blank, so callers can test for null
     * alone.
     */
    private String getCRS() {
        String crs = SystemBean.getInstance().getCentralReplayServer();
        if (crs == null)
            return null;
        crs = crs.trim();
        if (crs.length() == 0)
            return null;
        return crs;
    }

    private boolean addCentralDB(long inum) {
        try {
            String crs = getCRS();
            int colon = crs.indexOf(':');
            String host = crs.substring(0, colon);
            int port = Integer.parseInt(crs.substring(colon + 1));
            URL url = new URL("http", host, port, "/newdetails?uid=" + inum);
            log.debug("URL is: " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // Only HTTP 200 counts as success; any other code or exception leaves the row for a
            // retry.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            log.error("Exception accessing central db server: " + e.getMessage());
            return false;
        }
    }

    /**
     * Holds one inum and tag until the run loop executes it; it is created through the instance so
     * it can be queued in the shared list.
     */
    public class PostCallTagJob {

        private long inum;
        private String tag;

        protected PostCallTagJob(long inum, String tag) {
            this.inum = inum;
            this.tag = tag;
        }

        protected void execute() {
            try {
                // Order matters: the tag is added and the recording written before the database
                // insert, and the recording is queued for eWare only when insertCall returns
                // exactly 1.
                Recording rec = Recording.getRec(inum);
                rec.addUnifyData(tag);
                rec.write();
                UCID universalcallid = rec.getUniversalcallid();
                // The literal "null" is used only for the log line when the recording has no UCID.
                String id = universalcallid == null ? "null"
                        : universalcallid.toFullString();
                DatabaseHelper dbh = new DatabaseHelper();
                if (dbh.insertCall(rec, true) != 1) {
                    log.error(rec.getInum() + " UCID: " + id + " Error adding to database");
                } else {
                    log.info(rec.getInum() + " UCID: " + id + " Updated OK");
                    BaseEwareHelper.queueForEware(inum);
                }
            } catch (IOException ioe) {
                // An IOException is only logged; the job is not queued again, while a
                // ParseException raises a severity 2 alarm keyed by the inum.
                log.error("IOException attempting to post call tag: "
                        + ioe.getMessage());
            } catch (ParseException pe) {
                Alarms.generateAlarm("alarms.unify.parseexception",
                        2, Long.toString(inum),
                        pe.getMessage());
            }
        }
    }
}
