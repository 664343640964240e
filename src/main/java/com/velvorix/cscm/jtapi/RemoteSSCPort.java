/*
 * Tracks one remote conferenced recording station and drives it over a MasterThread control
 * connection with text commands such as TAG, START, STOP, HANGUP and PAUSE. It also broadcasts the
 * station's status to every Unify controller. The integer state is 0 after onFaulty, 2 after
 * goIdle, 3 after goSetup, 5 after goActive and STOPPED after hasStopped. Each of these states can
 * carry a timeoutat deadline, which onTick enforces by hanging up and going idle. Call detail
 * snapshots are queued under the snapshots lock and sent as TAG commands by flush. Each snapshot
 * that is sent also becomes a temporary Recording in a static, size-bounded cache keyed by inum,
 * which getRemoteRec and the tag methods use.
 */
package com.velvorix.cscm.jtapi;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.engine.EQConnectThread;
import com.velvorix.cscm.engine.MasterThread;
import com.velvorix.cscm.engine.SocketHelper;
import com.velvorix.cscm.engine.UnifyPortPoolController;
import com.velvorix.cscm.engine.UnifyThread;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.recording.RecordingSPOwner;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class RemoteSSCPort implements DumbSPOwner {
    private static Logger log = Logger.getLogger(RemoteSSCPort.class);
    /**
     * Parameter keys written into the TAG command that flush builds; the owner and party keys
     * repeat once per owner or party.
     */
    public static final String UCID = "UCID";
    public static final String VDNNUM = "VDNNUM";
    public static final String VDNNAME = "VDNNAME";
    public static final String IN = "INBOUND";
    public static final String OWNER = "OWNER";
    public static final String PARTYNUM = "PARTYNUM";
    public static final String PARTYNAME = "PARTYNAME";
    public static final String AGENTID = "AGENTID";
    public static final String AGENTNAME = "AGENTNAME";
    /**
     * Seconds allowed between goSetup and goActive before onTick resets the port; goSetup turns it
     * into a 30000 ms deadline.
     */
    public static final int REMOTE_SSC_SETUP_TIME = 30;
    /**
     * State set when the station reports that recording stopped; the other states are plain
     * literals (0, 2, 3, 5).
     */
    public static final int STOPPED = 99;

    /**
     * Returns the cached Recording for that inum, or null if none was ever sent or it has since
     * been evicted; it locks the same map the writers lock.
     */
    public static Recording getRemoteRec(long inum) {
        synchronized (recentrecs) {
            return recentrecs.get(new Long(inum));
        }
    }

    /**
     * Shared by every port and kept in insertion order, so eviction drops the first-inserted key;
     * putting an existing key again replaces its value but keeps its original position.
     */
    private static final LinkedHashMap<Long, Recording> recentrecs = new LinkedHashMap<Long, Recording>();
    private String number;
    private MasterThread controlthread;
    private int state = -1;
    /**
     * Epoch milliseconds; 0 means no deadline is armed.
     */
    private long timeoutat = 0; //set to a time, for when the remote rec has successfully started.
    private CallObserver obs = null;
    private final java.util.ArrayList<CallDetailSnapshot> snapshots = new ArrayList<CallDetailSnapshot>();
    /**
     * Call reference held as text; flush, sendFromSnapshot and tagCurrentCall parse it with
     * Long.parseLong, and goIdle clears it to null.
     */
    private String inum = null;
    private Date starttime;
    /**
     * Time the port last became free; isBusyOrRecentlyFreed measures its 10 second grace period
     * from here.
     */
    private long wentFree = 0;
    /**
     * Most recent reusable snapshot; flush replays it when the queue is empty, and hasStopped
     * reads its parties after an external stop.
     */
    private CallDetailSnapshot lastsnapshot = null;
    /**
     * Counts consecutive flushes served from lastsnapshot; it resets to 0 whenever a queued
     * snapshot is taken.
     */
    private int bounces = 0;
    /**
     * When false, tellUnifyUpdated suppresses UPDATE messages; STARTED is always sent.
     */
    private boolean notify = false;
    /**
     * XML waiting for a snapshot that has not been queued yet; the next addSnapshot consumes it,
     * or a bounce flush writes it onto lastsnapshot.
     */
    private String nextcallinfo = null;
    /**
     * Set by externalStop so the matching hasStopped reports the parties instead of arming the
     * reset timer.
     */
    private boolean externalstop = false;

    /**
     * Setting wentFree to now makes a new port count as recently freed for its first 10 seconds;
     * ONLINE is broadcast straight away.
     */
    public RemoteSSCPort(String number, MasterThread controlthread, int initialstate) {
        this.number = number;
        this.controlthread = controlthread;
        this.state = initialstate;
        wentFree = System.currentTimeMillis();
        tellUnifyOnline();
    }

    /**
     * lastsnapshot is cleared only when the queue held something, so after a flush has emptied the
     * queue it survives a hangup.
     */
    public void hangup() {
        synchronized (snapshots) {
            if (snapshots.size() > 0) {
                snapshots.clear();
                lastsnapshot = null;
            }
        }
        if (controlthread != null) {
            controlthread.send("1 HANGUP" + SocketHelper.Parameter("STN", getNumber()));
        }
        wentFree = System.currentTimeMillis();
    }

    public void breakRecording() {
        if (controlthread != null) {
            controlthread.send("1 BREAK" + SocketHelper.Parameter("STN", getNumber()));
        }
    }

    /**
     * The flag must be set before STOP is sent, so that hasStopped, which runs when the stop is
     * reported, takes the external-stop branch.
     */
    public void externalStop() {
        externalstop = true;
        setRecording(false);
    }

    /**
     * The snapshot is accepted only for the current call: for example, inum 42 matches the stored
     * "42". flush(false) then sends the TAG without broadcasting STARTED or UPDATE.
     */
    public void addSnapshotTo(long inum, CallDetailSnapshot snap) {
        log.debug("Adding snapshot");
        if (this.inum != null && Long.toString(inum).equals(this.inum)) {
            addSnapshot(snap);
            flush(false);
        } else {
            log.warn("Tagging after call ended");
        }
    }

    /**
     * Any pending nextcallinfo is appended to the first snapshot added after it was set, and then
     * discarded.
     */
    public void addSnapshot(CallDetailSnapshot snap) {
        synchronized (snapshots) {
            if (nextcallinfo != null) {
                snap.appendXML(nextcallinfo);
                nextcallinfo = null;
            }

            snapshots.add(snap);
        }
    }

    public int getSnapshotCount() {
        synchronized (snapshots) {
            return snapshots.size();
        }
    }
    public void setObserver(CallObserver obs) {
        this.obs = obs;
    }
    public CallObserver getObserver() {
        return obs;
    }
    public String getNumber() {
        return number;
    }
    public int getState() {
        return state;
    }
    /**
     * Deadlines checked here: 30 s after goSetup, the maximum call duration after goActive, and 5
     * s after a stop or a hangup in the stopped state.
     */
    public void onTick() {
        if (timeoutat != 0 && System.currentTimeMillis() > timeoutat) {
            log.debug("Remote ssc port " + this.getNumber() + " timed out and reset");
            hangup();
            goIdle();
        }
    }

    /**
     * Does nothing while the system is inactive. A normal stop arms a 5 s reset; an external stop
     * instead passes lastsnapshot's parties to EQConnectThread. Either way the flag is cleared and
     * the command is forwarded unchanged to all Unify controllers.
     */
    public void hasStopped(String command) {
        state = STOPPED;
        if (SystemBean.getInstance().isActive()) {
            if (!externalstop) {
                timeoutat = System.currentTimeMillis() + 5000; // clear after 5 secs
            }
            else { //externalstop
                if (lastsnapshot != null) {
                    ArrayList<RecordingParty> parties = lastsnapshot.getParties();
                    if (parties != null && parties.size()>0) {
                        EQConnectThread.getInstance().onUnifyStop(parties.toArray(new RecordingParty[parties.size()]));
                    }
                }
            }
            externalstop = false;
            tellUnify(command);
        }
    }

    /**
     * Clears the deadline and the call reference, reports the number to SSCPool as available, and
     * restarts the 10 s recently-freed window.
     */
    public void goIdle() {
        state = 2;
        timeoutat = 0;
        inum = null;
        synchronized (snapshots) {
            snapshots.clear();
        }
        SSCPool.getInstance().isAvailable(getNumber());
        wentFree = System.currentTimeMillis();
    }
    /**
     * Removes the port from SSCPool entirely; unlike goIdle it leaves inum and wentFree unchanged.
     */
    public void onFaulty() {
        state = 0;
        timeoutat = 0;
        synchronized (snapshots) {
            snapshots.clear();
        }

        SSCPool.getInstance().removeSSCPort(getNumber());
    }
    public void goSetup() {
        state = 3;
        timeoutat = System.currentTimeMillis() + REMOTE_SSC_SETUP_TIME * 1000;
        synchronized (snapshots) {
            snapshots.clear();
        }
    }

    /**
     * The default form also broadcasts STARTED and UPDATE through sendFromSnapshot.
     */
    public void flush() {
        flush(true);
    }

    /**
     * Takes the oldest queued snapshot. If the queue is empty it replays lastsnapshot, treating
     * this as a bounce or external stop. If there is no snapshot at all it sends HANGUP as an
     * unsolicited start. Only reusable snapshots are kept for replay.
     */
    public void flush(boolean tellunify) {
        if (controlthread != null) {
            CallDetailSnapshot snapshot;
            synchronized (snapshots) {
                if (snapshots.size() > 0) {
                    snapshot = snapshots.remove(0);
                    bounces = 0;
                    if (snapshot!=null && snapshot.isReusable()) {
                        lastsnapshot = snapshot;
                    }
                }
                else {
                    snapshot = lastsnapshot;
                    if (snapshot != null) {
                        // setXml replaces the snapshot's XML with the pending info rather than
                        // appending it, and the pending info may be null.
                        lastsnapshot.setXml(this.nextcallinfo);
                        this.nextcallinfo = null;
                        bounces++;
                        log.info("External stop or bouncing call. Bouncecount=" + bounces);
                    }
                }
            }

            // While the system is inactive nothing is sent, but the snapshot has already been
            // dequeued.
            if (SystemBean.getInstance().isActive()) {
                if (snapshot != null) {
                    // Command layout: STN, INUM, UCID, VDN number and name, and direction, then
                    // one OWNER per owner, then four fields per party, then the raw snapshot XML.
                    StringBuffer command = new StringBuffer();
                    command.append("1 TAG");
                    command.append(SocketHelper.Parameter("STN", getNumber()));
                    command.append(SocketHelper.Parameter("INUM", inum));
                    command.append(SocketHelper.Parameter(UCID, snapshot.getUcid().toString()));
                    command.append(SocketHelper.Parameter(VDNNUM, snapshot.getVdnnumber() == null ? "" : snapshot.getVdnnumber()));
                    command.append(SocketHelper.QuoteDelimitedParameter(VDNNAME, snapshot.getVdnname() == null ? "" : snapshot.getVdnname()));
                    command.append(SocketHelper.Parameter(IN, Boolean.toString(snapshot.isIncoming())));
                    for (String owner : snapshot.getOwners()) {
                        command.append(SocketHelper.QuoteDelimitedParameter(OWNER, owner));
                    }
                    for (int i = 0; i < snapshot.getParties().size(); i++) {
                        RecordingParty pty = snapshot.getParties().get(i);
                        command.append(SocketHelper.Parameter(PARTYNUM, pty.getNumber()));
                        command.append(SocketHelper.QuoteDelimitedParameter(PARTYNAME, pty.getName() == null ? "" : pty.getName()));
                        command.append(SocketHelper.Parameter(AGENTID, pty.getAgentId() == null ? "" : pty.getAgentId()));
                        command.append(SocketHelper.QuoteDelimitedParameter(AGENTNAME, pty.getAgentName() == null ? "" : pty.getAgentName()));
                    }
                    command.append(snapshot.getXml());
                    log.debug("Flushing " + command.toString());
                    controlthread.send(command.toString());

                    // The first call caches the recording and always broadcasts STARTED; the
                    // second re-caches it and broadcasts UPDATE only if notify is set.
                    if (tellunify) {
                        sendFromSnapshot(snapshot, true);
                        sendFromSnapshot(snapshot, false);
                    }
                    EQConnectThread.getInstance().onRecordingStarted(snapshot, Long.parseLong(inum));
                }
                else {
                    log.warn("Unsolicited start. Call ref: " + inum);
                    controlthread.send("1 HANGUP" + SocketHelper.Parameter("STN", getNumber()));
                }
            }
        }
        else {
            log.error("Cannot tell remote port as controlthread is null!");
        }
    }

    /**
     * The deadline is the max call duration in hours times 3,600,000 ms; for example, 4 hours
     * gives 14,400,000 ms. The trailing 1000L makes the product long.
     */
    public void goActive(String inum) {
        state = 5;
        this.inum = inum;
        this.starttime = new Date();
        timeoutat = System.currentTimeMillis() + (SystemBean.getInstance().getMaxCallDuration() * 60 * 60 * 1000L);
        flush();

    }

    public MasterThread getControlThread() {
        return controlthread;
    }

    public boolean isBusyOrRecentlyFreed() {
        // treated as busy for 10 seconds after the port went free
        return System.currentTimeMillis() - wentFree < 10000;
    }

    /**
     * Recording control uses the "1" command prefix; masking uses "3".
     */
    public void setRecording(boolean record) {
        if (controlthread != null) {
            controlthread.send((record ? ("1 START") : ("1 STOP")) + SocketHelper.Parameter("STN", getNumber()));
        }
    }

    public void setMask(boolean mask) {
        if (controlthread != null) {
            controlthread.send((mask ? ("3 PAUSE") : ("3 RESUME")) + SocketHelper.Parameter("STN", getNumber()));
        }
    }

    public boolean isRecordingEnabled() {
        return false;
    }

    /**
     * In state 5 the cached recording is refreshed from lastsnapshot, and an UPDATE goes out only
     * if the new notify value is true.
     */
    public void setActivity(boolean notify) {
        this.notify = notify;
        synchronized (snapshots) {
            if (state == 5) {
                if (lastsnapshot != null) {
                    sendFromSnapshot(lastsnapshot, false);
                }
                else {
                    log.error("Active but don't have a lastsnapshot!");
                }
            }
        }
    }

    /**
     * XML goes onto the oldest queued snapshot if there is one; otherwise it replaces any
     * previously stored nextcallinfo.
     */
    public void tagNextCall(String xml) {
        if (xml == null || xml.length() == 0) { return; }
        log.debug("setting nextCallInfo to " + xml);
        synchronized (snapshots) {
            if (snapshots.size() > 0) {
                snapshots.get(0).appendXML(xml);
            }
            else {
                this.nextcallinfo = xml;
            }
        }

    }
    /**
     * Sends a bare TAG for the current inum and appends the XML to lastsnapshot, so later bounce
     * replays still carry it. The cached Recording is then updated as well.
     */
    public void tagCurrentCall(String xml) {
        if (xml == null || xml.length() == 0) { return; }
        try {
            sendTag(inum, xml);
            if (lastsnapshot != null) {
                lastsnapshot.appendXML(xml);
            }
        }
        catch (NullPointerException npe) {
            log.warn("xml lost as no current recording on " + number);
        }
        addXMLforEQCOnnect(Long.parseLong(inum), xml);
    }

    /**
     * In state 5 with the same inum, this is handled as the current call. Otherwise a TAG is sent
     * for the given inum, for example a finished call, and its cached Recording is updated if it
     * is still held.
     */
    public void tagByINum(long inum, String xml) {
        if (xml == null || xml.length() == 0) { return; }
        if (this.state == 5 && this.inum.equalsIgnoreCase(Long.toString(inum))) {
            tagCurrentCall(xml);
        }
        else {
            sendTag(Long.toString(inum), xml);
            addXMLforEQCOnnect(inum, xml);
        }
    }

    /**
     * Logs an error when the inum was never cached or has been evicted by the size limit.
     */
    private void addXMLforEQCOnnect(long inum, String xml) {
        synchronized (recentrecs) {
            Recording rec = recentrecs.get(new Long(inum));
            if (rec != null) {
                rec.addUnifyData(xml);
            }
            else {
                log.error("Cannot find " + inum + " in GUID cache");
            }
        }
    }

    /**
     * Conferenced ports do not support fallback, so the requesting controller gets an error reply
     * naming this station.
     */
    public void setFallback(boolean fallback, UnifyThread controller) {
        log.error("External controller not supported for conferenced mode");
        controller.send(UnifyThread.getErrMsg("Fallback_not_supported", SocketHelper.Parameter("STN", number), null, null));
    }

    public void controllerDead(UnifyThread controller) {
        log.debug("controllerDead has No impact on conferenced mode");
    }

    /**
     * Message body: STN and INUM parameters, a space, then the recording's XML contents.
     */
    public void tellUnifyUpdated(Recording rec, boolean start) {
        if (notify || start) {
            StringBuffer msg = new StringBuffer(start ? "1 STARTED" : "1 UPDATE");
            msg.append(SocketHelper.Parameter("STN", number));
            msg.append(SocketHelper.Parameter("INUM", Long.toString(rec.getInum())));
            msg.append(" ");
            msg.append(rec.xmlcontents());
            tellUnify(msg.toString());
        }
    }
    public void tellUnifyOnline() {
        tellUnify("1 ONLINE" + SocketHelper.Parameter("STN", number));
    }
    public void tellUnifyFaulty() {
        tellUnify("1 ERROR" + SocketHelper.Parameter("STN", number));
    }
    public void tellUnifyHungup() {
        tellUnify("1 HUNGUP" + SocketHelper.Parameter("STN", number));
    }

    /**
     * Broadcasts the message to every Unify connection held by UnifyPortPoolController.
     */
    public void tellUnify(String msg) {
        UnifyPortPoolController.getInstance().tellAllUnifys(msg);
    }

    /**
     * Builds a temporary Recording carrying the current inum, the start time, a recorder-generated
     * ".wav" file name and the snapshot's details, then caches it and announces it. A
     * NullPointerException anywhere in this is logged, and caching and messaging are skipped.
     */
    private void sendFromSnapshot(CallDetailSnapshot snap, boolean started) {
        try {
            Recording tmprec = Recording.getTemporaryRec();
            long inum = Long.parseLong(this.inum);
                tmprec.setInum(inum);
                tmprec.setStartTime(starttime);
                File tmp = (SystemBean.getInstance().getRecorder()).getNgafs().makeFile(inum, ".wav"); //fake
                tmprec.setFileName(tmp.getName());
                tmprec.setRecordedBy(number);
                tmprec.setRecordingType("conferenced");

            if (snap.getXml() != null) {
                tmprec.addUnifyData(snap.getXml());
            }
            RecordingSPOwner.updateRecFromSnap(snap,tmprec,number);
            synchronized (recentrecs) {
                recentrecs.put(new Long(inum), tmprec);
                // With the default limit of 1000, the 1001st distinct inum evicts the
                // first-inserted one, so the cache never holds more than the limit.
                if (recentrecs.size() > CSCMProperties.getInt("eqconnect.guidcache", 1000)) {
                    recentrecs.remove(recentrecs.keySet().iterator().next());
                }
                log.debug("Now " + recentrecs.size() + " recs in guidcache");
            }
            tellUnifyUpdated(tmprec, started);
        }
        catch (NullPointerException e) {
            log.warn("Sending call details as call ended.");
        }
    }

    /**
     * Unlike flush, this sends only STN and INUM followed by the raw XML, with no call details.
     */
    private void sendTag(String inum, String xml) {
        if (controlthread != null) {
            StringBuffer command = new StringBuffer();
            command.append("1 TAG");
            command.append(SocketHelper.Parameter("STN", getNumber()));
            command.append(SocketHelper.Parameter("INUM", inum));
            command.append(xml);
            log.debug("Sending TAG " + command.toString());
            controlthread.send(command.toString());
        }
        else {
            log.error("Cannot tell remote port as controlthread is null!");
        }
    }

    /**
     * If recording has not yet stopped, no deadline is armed here; hasStopped arms it later.
     */
    public void onHungup() {
        // start the reset timeout if the recording has already stopped
        if (state == STOPPED) {
            timeoutat = System.currentTimeMillis() + 5000;
        }
        externalstop = false;
        tellUnifyHungup();
    }

    /**
     * Pause and resume notifications use the "3" prefix, matching setMask.
     */
    public void hasPaused() {
        tellUnify("3 PAUSED" + SocketHelper.Parameter("STN", number));
    }
    
    public void hasResumed() {
        tellUnify("3 RESUMED" + SocketHelper.Parameter("STN", number));
    }
}
