/*
 * Copies a recording's .wav file to a local or network destination as a queued job, and keeps one
 * failure alarm per destination folder until a copy there succeeds. queueCopy adds a QCopy job,
 * getWhereClause limits the inherited job handling to that type, and process receives each job's
 * recording number and destination path. process opens the destination, streams the source file
 * across, then deletes the recording unless qcm.keepwav is set. On failure it raises a filtered
 * alarm keyed by getRoot(dest) and records it in activealarms; the next success for that key
 * clears the alarm and posts a recovery notice.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.RecordingSPOwner;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.PersistentJobThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class EQBCopyThread extends PersistentJobThread {
    private static Logger log = Logger.getLogger(EQBCopyThread.class);
    
    /**
     * Stored as the job type by queueCopy and matched by getWhereClause, so only these jobs reach
     * process.
     */
    public static final String JOBTYPE = "QCopy";
    
    /**
     * COPY_FAILURE is also used as a prefix joined to the destination root, giving one filtered
     * alarm per root.
     */
    public static final String COPY_FAILURE = "alarms.queue.copy";
    public static final String COPY_RECOVERED = "info.queue.copy";
    
    private static EQBCopyThread theInstance = null;
    
    private PortMode pm;
    /**
     * Maps a destination root from getRoot to the class name of the last exception alarmed there;
     * a key is present only while a failure alarm is active for that root.
     */
    private HashMap<String, String> activealarms = new HashMap<String, String>();
    
    public static String uncToURL(String uncname) {
        StringBuffer sb = new StringBuffer("smb:");
        for (int i = 0; i < uncname.length(); i++) {
            char ch = uncname.charAt(i);
            if (ch == '\\') {
                ch = '/';
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized EQBCopyThread getInstance() {
        if (theInstance == null) {
            theInstance = new EQBCopyThread();
        }
        return theInstance;
    }
    
    /**
     * Private constructor
     */
    private EQBCopyThread() {
        pm = EQBPortPoolController.getInstance().getPortmode();
    }
    
    @Override
    public void run() {
        // Priority 3 is below Thread.NORM_PRIORITY (5), so copy jobs run below normal-priority
        // threads.
        Thread.currentThread().setPriority(3);
        super.run();
    }
    
    @Override
    public boolean process(String jobtype, long inum, String windowspath) {
        boolean success = false;
        
        log.debug("starting eqb copy: " + windowspath);
        
        OutputStream out = null;
        InputStream in = null;
        byte[] buffer = new byte[64000];
        int length;
        int bytes = 0;
        try {
            // First, open the destination of the copy
            if (windowspath.indexOf(':') != -1) {
                out = new FileOutputStream(windowspath);
            } else {
                String url = uncToURL(windowspath);
                // A null result means no username is configured, so the SmbFile is opened without
                // explicit credentials.
                NtlmPasswordAuthentication auth = getNTLMAuth();
                out = auth != null ?
                    new SmbFileOutputStream(new SmbFile(url, auth)):
                    new SmbFileOutputStream(new SmbFile(url));
            }
                    
            File source = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum, ".wav");
            // The destination is already open at this point; returning here still runs the finally
            // block, which closes it.
            if (!source.exists() ) {
                Alarms.generateAlarm("alarms.queue.filenotfound", 2, source.getAbsolutePath(), null);
                return true;
            }
            
            in = new FileInputStream(source);
            
            // Now, copy from the source to the destination
            while((length = in.read(buffer)) >= 0) {
                bytes += length;
                out.write(buffer, 0, length);
            }
    
            // Closing inside the try means a failure while flushing the destination is still
            // handled as a copy failure; setting the fields to null stops the finally block from
            // closing them again.
            in.close();
            in = null;
            out.close();
            out = null;
            
            log.debug("done with original (" + source.getName() + ") - copied " + bytes + " bytes");
            // With the default of false, the recording is deleted only after the copy and closes
            // have succeeded.
            if (CSCMProperties.getBoolean("qcm.keepwav", false)) {
                log.debug("preserved qcm wav file as " + inum);
            } else {
                RecordingSPOwner.deleteRecording(inum);
            }
            
            // finally, clear any outstanding alarms
            clearAlarm(windowspath);
            success = true;
        } catch (Exception e) {
            // Any exception, including one from deleteRecording, becomes a filtered alarm and a
            // false return.
            raiseFilteredAlarm(e, windowspath);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // we tried - oh well
                    log.warn("io exception closing eqb copy out: " + e.getMessage());
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // we tried - oh well
                    log.warn("io exception closing eqb copy in: " + e.getMessage());
                }
            }
        }
            
        return success;
    }

    /**
     * Acts only when a failure was recorded for this root: it clears that filtered alarm and posts
     * COPY_RECOVERED at severity 0 with the full destination.
     */
    private void clearAlarm(String dest) {
        String path = getRoot(dest);
        if (activealarms.remove(path) != null) {
            Alarms.clearFiltered(COPY_FAILURE + path, null, null, null);
            Alarms.generateAlarm(COPY_RECOVERED, 0, dest, null);
        }
    }

    /**
     * When the exception class differs from the one last alarmed for this root, the old alarm is
     * cleared first; a repeat of the same class just adds the filtered alarm again under the same
     * key.
     */
    private void raiseFilteredAlarm(Exception e, String dest) {
        log.error("Queued Copy Failure on " + dest, e);
        String exceptionname = e.getClass().getName();
        String path = getRoot(dest);
        String lasterr = activealarms.get(path);
        if (lasterr != null && !lasterr.equals(exceptionname)) {
            Alarms.clearFiltered(COPY_FAILURE + path, null, null, null);
        }
        Alarms.addFiltered(3, COPY_FAILURE + path, COPY_FAILURE, dest, exceptionname);
        activealarms.put(path, exceptionname);
    }

    /**
     * Alarm grouping key for a destination, cut from dest at its last backslash, else its last
     * forward slash, else its end.
     */
    private String getRoot(String dest) {
        int lastsep = dest.lastIndexOf('\\');
        if (lastsep == -1) {
            lastsep = dest.lastIndexOf('/');
        }
        if (lastsep == -1) {
            lastsep = dest.length();
        }
        return dest.substring(0, lastsep - 1);
    }

    @Override
    protected String getWhereClause() {
        return "jobtype='" + JOBTYPE + "'";
    }
    
    /**
     * Queue a call recording to be copied to the given location
     * @param inum
     * @param dest
     */
    public void queueCopy(long inum, String dest) {
        // Passes the same three values that process later receives: the job type, the recording
        // number and the destination.
        addJob(JOBTYPE, inum, dest);
    }
    
    public NtlmPasswordAuthentication getNTLMAuth() {
        // looked up here: the recorder, and so the port mode, may not have existed when this thread was made
        Settings settings = EQBPortPoolController.getInstance().getPortmode().getSettings();
        String username = settings.get("quality.username").getRawValue();
        String password = settings.get("quality.password").getRawValue().trim();
        if (username != null && username.length() > 0) {
            String domain;
            // split off a domain or server name prefix from the username
            int domainslashpos = username.indexOf("\\");
            if (domainslashpos != -1) {
                domain = username.substring(0, domainslashpos).trim();
                username = username.substring(domainslashpos + 1).trim();
            } else {
                domain = "";
            }
            return new NtlmPasswordAuthentication(domain, username, password);
        }
        
        return null;
    }
    
    /**
     * Standalone harness: logs to the console and starts the job thread as a daemon, while this
     * loop keeps the JVM alive by logging once a second.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        EQBCopyThread eqc = EQBCopyThread.getInstance();
        Thread thread = new Thread(eqc, "EQCopy");
        thread.setDaemon(true);
        thread.start();
        
        while (true) {
            log.debug("Looping");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
    }
}
