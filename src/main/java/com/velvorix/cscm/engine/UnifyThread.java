/*
 * Handles one Unify controller link per URL. run keeps restarting the SocketThread socket
 * handling, with a one-second pause, until exit is requested. processCommand answers HELLO, PING
 * and BYE directly. For any other command it resolves the STN field to a softphone and owner under
 * the global bank lock, then handles FALLBACK, acknowledgements and per-port commands such as
 * START, STOP, TAG and PAUSE. Replies are "1 0" confirmations via confirm or "1 -1" errors via
 * getErrMsg. A lost link pushes ports into fallback through the pool controller, and poll
 * timestamps feed isStuck.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.calldetails.RecordingParty;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.jtapi.CallDetailSnapshot;
import com.velvorix.cscm.jtapi.JTAPIThread;
import com.velvorix.cscm.jtapi.SSCPool;
import com.velvorix.cscm.recording.DumbSPOwner;
import com.velvorix.cscm.recording.RecordingSPOwner;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.recording.SoftPhoneOwner;

import org.apache.log4j.Logger;

public class UnifyThread extends SocketThread {

    private static Logger log = Logger.getLogger(UnifyThread.class);

    private String url;
    /**
     * Stays 0 until the first poll, and isStuck never reports a thread that has not been polled
     * yet.
     */
    private long lastpoll = 0;

    public UnifyThread (String url) {
        super();
        this.url = url;
    }

    /**
     * Error replies start with "1 -1", followed by the optional station parameter, a DESC
     * parameter and up to two PARM parameters in that order. For example, a call with err "X", no
     * station and param1 "5" yields "1 -1" plus the DESC X and PARM 5 parameters.
     */
    public static String getErrMsg(String err, String stnparam, String param1, String param2) {
        StringBuffer msg = new StringBuffer("1 -1");
        if (stnparam != null) {
            msg.append(stnparam);
        }
        msg.append(SocketHelper.Parameter("DESC", err));
        if (param1 != null) {
            msg.append(SocketHelper.Parameter("PARM",param1));
        }
        if (param2 != null) {
            msg.append(SocketHelper.Parameter("PARM",param2));
        }
        return msg.toString();        
    }

    /**
     * The station parameter is only included when a softphone is known, and it uses the same STN
     * rule as confirmations.
     */
    public void sendErr(String err, SoftPhone sp, String param1, String param2) {
        String stnparam = null;
        if (sp != null) {
            stnparam = UnifyPortPoolController.getInstance().Stn(sp);
        }
        getSocketHelper().sendIfUp(getErrMsg(err, stnparam, param1, param2));
    }

    /**
     * Without a softphone, as for a port found only in the SSC pool, the reply carries the owner's
     * own number as the STN.
     */
    public void confirm(SoftPhone sp, DumbSPOwner owner) {
        if (sp != null) {
            getSocketHelper().sendIfUp("1 0" + UnifyPortPoolController.getInstance().Stn(sp));
        } else {
            getSocketHelper().sendIfUp("1 0" + SocketHelper.Parameter("STN",owner.getNumber()));
        }
    }

    /**
     * super.run returns when the socket session ends. The loop then reconnects after one second,
     * and an interrupt during the pause is ignored.
     */
    public void run() {
        log.info("UnifyThread started for url " + url);
        while (!isExitRequested()) {
            log.info("UnifyThread starting socket handler");
            super.run();
            log.info("UnifyThread ending");
            if (!isExitRequested()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {}
            }
        }
    }

    public void slowpoll() {
        log.debug("Unify slow poll");
        getSocketHelper().sendIfUp("1 0");
    }

    public String getURL() {
        return url;
    }

    @Override
    protected boolean isNeeded() {
        return SystemBean.getInstance().isActive();
    }

    @Override
    protected String getKey() {
        return url;
    }

    @Override
    protected String getName() {
        return "recmode.unify.short";
    }

    public void processCommand(String command) {
        log.debug("Parsing " + command);
        // These three commands need no station, so they return before the STN lookup.
        if (command.startsWith("1 HELLO")) {
            processHello ();
            return;
        } else if (command.startsWith("1 PING")) {
            getSocketHelper().sendIfUp("1 PONG");
            return;
        } else if (command.startsWith("1 BYE")) {
            shutdownSocket();
            return;
        }

        // The station is looked up first as a softphone, then as a fixed target, then as an SSC
        // port. A softphone whose owner is not a DumbSPOwner leaves owner null, so most later
        // commands answer with an invalid-station error.
        String stn = getSocketHelper().getDelimitedField("STN");
        SoftPhone sp = null;
        DumbSPOwner owner = null;
        if (stn != null) {
            synchronized (SoftPhoneBank.getGlobalLock()) {
                sp = SystemBean.getInstance().getRecorder().getSoftphones().getSoftPhone(stn);
                if (sp == null) {
                    sp = SystemBean.getInstance().getRecorder().getSoftphones().getByFixedTarget(stn);
                }
                if (sp == null) {
                    owner = SSCPool.getInstance().getSSCPort(stn);
                } else {
                    if (sp.getOwner() instanceof DumbSPOwner) {
                        owner = (DumbSPOwner) sp.getOwner();
                    }
                }
            }
        }

        // Any "ON" in the command text turns fallback on, otherwise off. Without an STN the change
        // applies to all recording ports and "1 0" is sent; an unknown STN gets an error.
        if (command.startsWith("1 FALLBACK") || command.startsWith("2 FALLBACK")) {
            boolean on = command.indexOf("ON") != -1;
            if (owner == null) {
                if (stn == null) {
                    // no stn means all ports
                    UnifyPortPoolController.getInstance().setAllFallback(on, this);
                    getSocketHelper().sendIfUp("1 0");                    
                } else {
                    sendErr("err.unify.invalidstn", null, getSocketHelper().getDelimitedField("STN"), null);
                }
            } else {
                if (owner instanceof DumbSPOwner) {
                    owner.setFallback(on, this);
                    confirm(sp,owner);
                } else {
                    sendErr("err.unify.invalidstn", null, getSocketHelper().getDelimitedField("STN"), null);
                }
            } 
            return;
        } 

        // The acknowledgement is checked before the owner requirement, so it is accepted without a
        // station.
        if (command.equals("1 0 1")) {
            log.debug("Unify acknowledged");
            return;
        }

        if (owner == null) {  // from now on we need an owner
            sendErr("err.unify.invalidstn", null, getSocketHelper().getDelimitedField("STN"), null);
            return;
        }



        if ( command.startsWith("1 REQUEST ACTIVITY ON")) {
            owner.setActivity(true);
            confirm(sp, owner);
        } else if (command.startsWith("1 START")) {
            // With an SSC field, the next call is tagged and recording is set before the
            // softphone's dial string is conferenced into that SSC. A beep is used unless the
            // port's beep mode is "false". A null result means success, and an exception is turned
            // into an error text sent back as NOSSC.
            String ssc = getSocketHelper().getDelimitedField("SSC");
            if (ssc != null) {
                getSocketHelper().getDelimitedField("STN");
                owner.tagNextCall(getSocketHelper().getXML());
                owner.setRecording(true);
                String errmsg;
                try {
                    errmsg = JTAPIThread.getInstance().conference(sp.toDialString(),
                                                                  ssc, !sp.getOwner().getPortmode().getBeepMode().equalsIgnoreCase("false"));                    
                } catch (Exception e) {
                    errmsg = "Exception conferencing into call";
                    log.error (errmsg, e);
                }
                if (errmsg == null) {
                    confirm(sp,owner);
                } else {
                    sendErr("NOSSC",sp,ssc, errmsg);
                }
            } else {
                owner.tagNextCall(getSocketHelper().getXML());
                owner.setRecording(true);
                confirm(sp,owner);
            }
        } else if (command.startsWith("1 STOP")) {
            // The current call is tagged with the command's XML before the stop, so the tag lands
            // on the call being stopped.
            owner.tagCurrentCall(getSocketHelper().getXML());
            owner.externalStop();
            confirm(sp,owner);
        } else if (command.startsWith("1 HANGUP")) {
            owner.tagCurrentCall(getSocketHelper().getXML());
            owner.hangup();
            confirm(sp,owner);
        } else if (command.startsWith("1 TAG")) {

            try {
                // A missing or non-numeric INUM makes parseLong throw NumberFormatException, which
                // raises an alarm and sends no reply.
                long inum = Long.parseLong(getSocketHelper().getDelimitedField("INUM"));
                String ucidparam = getSocketHelper().getDelimitedField("UCID");

                // With a UCID, a call-detail snapshot is built and attached to call INUM. Without
                // one, only the XML tag is applied to that call.
                if (ucidparam != null && ucidparam.length() > 0) {

                    String vdnname = getSocketHelper().getDelimitedField("VDNNAME");
                    String vdnnumber = getSocketHelper().getDelimitedField("VDNNUM");
                    boolean incoming = getSocketHelper().getDelimitedField("INBOUND").equalsIgnoreCase("true");
                    CallDetailSnapshot snap = new CallDetailSnapshot (new UCID(ucidparam), vdnname, vdnnumber, null, incoming);
                    int pos = 0;
                    String tmp;
                    // Repeated fields are read by searching from pos and moving pos past the last
                    // match until a search returns null. PARTYNAME, AGENTID and AGENTNAME are
                    // searched from the same start as their PARTYNUM, so each gets the next
                    // occurrence after the previous party.
                    while ((tmp = getSocketHelper().getDelimitedField("OWNER",pos)) != null) {
                        snap.addOwner(tmp);
                        pos = getSocketHelper().getLastDelimiter();
                    }
                    pos = 0;
                    while ((tmp = getSocketHelper().getDelimitedField("PARTYNUM",pos)) != null) {
                        RecordingParty pty = new RecordingParty (tmp, getSocketHelper().getDelimitedField("PARTYNAME",pos));
                        pty.setAgentId(getSocketHelper().getDelimitedField("AGENTID",pos));
                        pty.setAgentName(getSocketHelper().getDelimitedField("AGENTNAME",pos));
                        snap.addParty(pty);
                        pos = getSocketHelper().getLastDelimiter();
                    }
                    snap.appendXML(getSocketHelper().getXML());
                    snap.setReusable(false);
                    owner.addSnapshotTo(inum, snap);
                } else {                    
                    owner.tagByINum(inum, getSocketHelper().getXML());
                    log.debug("Tag done");
                }
                confirm(sp,owner);
            } catch (NumberFormatException nfe) {
                Alarms.generateAlarm("alarms.unify.parseerror", 2, "INUM", getSocketHelper().getDelimitedField("INUM"));
            }
        } else if (command.startsWith("1 BREAK")) {
            owner.tagCurrentCall(getSocketHelper().getXML());
            owner.breakRecording();
            confirm(sp,owner);
        } else if (command.startsWith("3 PAUSE")) {
            owner.setMask(true);
            confirm(sp,owner);
        } else if (command.startsWith("3 RESUME")) {
            owner.setMask(false);
            confirm(sp,owner);
        } 
    }

    private void processHello() {
        SoftPhoneBank spb;
        // Only usable softphones with recording owners are told that Unify is online; the SSC pool
        // is told afterwards, outside the lock.
        synchronized (SoftPhoneBank.getGlobalLock()) {
            spb = SystemBean.getInstance().getRecorder().getSoftphones();
            SoftPhone[] arr = spb.toArray();
            for (SoftPhone sp : arr) {
                SoftPhoneOwner owner = sp.getOwner();
                if (sp.isUsable() && owner instanceof RecordingSPOwner) {
                    ((RecordingSPOwner)owner).tellUnifyOnline();
                }                
            }
        }
        SSCPool.getInstance().tellUnifyOnline(this);
    }

    protected void setLinkStatus(boolean status) {
        // Link-up is ignored here. On link loss outside shutdown, all eligible ports enter
        // fallback under this thread, then the overall state is recomputed.
        if (!status && !isExitRequested()) {
            UnifyPortPoolController.getInstance().setAllFallback(true, this);
            UnifyPortPoolController.getInstance().checkFallBack();
        }
    }

    public void poll() {
        // The time is recorded before delegating, and it is the only input isStuck uses besides
        // the socket state.
        lastpoll = System.currentTimeMillis();
        super.poll();
    }

    // stuck when connected but not polled for over a minute
    public boolean isStuck () {
        SocketHelper socketHelper = getSocketHelper();
        boolean sockok = (socketHelper != null) && socketHelper.isConnected();
        long t = System.currentTimeMillis()-lastpoll;
        log.debug("sockok=" + sockok + " time since lastpoll=" + t);
        // For example, a connected socket last polled 61000 ms ago is stuck, while one with
        // lastpoll still 0 is never stuck.
        return sockok && (lastpoll != 0) && (t > 60000);
    }

}
