/*
 * Serves one EQB socket link: it parses text commands, claims softphone ports on HELLO, and drives
 * each port's quality-recording owner, answering with confirmations or numbered errors. run
 * repeats the base socket handling while the license grants quality channels, pausing one second
 * between attempts until exit is requested. The bank spb is set by processHello and cleared by
 * setLinkStatus(false), which detaches the owners and returns the ports to EQBPortPoolController.
 * Channel numbers in commands and replies are positions in spb, and IC and the channel check in
 * processCommand read it under SoftPhoneBank's global lock.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.QualityRecSPOwner;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;

import org.apache.log4j.Logger;

public class EQBThread extends PortControlThread {
    private static Logger log = Logger.getLogger(EQBThread.class);

    public static final int ERR_LICENSE_EXCEEDED = 1000;   // %1 ports requested, licensed for %2 only
    public static final int ERR_INSUFFICIENT_PORTS = 1001; // Not enough ports to complete request. Requested %1, only %2 available.
    public static final int ERR_INVALID_PARAM = 1002;      // PARAMETER %1 MISSING OR INVALID
    public static final int ERR_SHARE_UNREACHABLE = 1003;
    public static final int ERR_ACCESS_DENIED = 1004;
    public static final int ERR_SHARE_IO_ERROR = 1005;
    public static final int ERR_INVALID_STATE = 1006;
    public static final int ERR_PORT_OOS = 1007;
    public static final int ERR_CMAPI_DOWN = 1008;
    public static final int ERR_LOCAL_IO_ERROR = 1009;

    /**
     * Field names read from incoming commands through the socket helper; IC is also written into
     * replies by IC().
     */
    public static final String PARAM_RECORD_CHANS = "RECORD";
    public static final String PARAM_REPLAY_CHANS = "REPLAY";
    public static final String PARAM_CHANNEL = "IC";
    public static final String PARAM_FILEROOT = "FILEROOT";
    public static final String PARAM_TARGET = "TARGET";
    public static final String PARAM_DIGITS = "DIGITS";
    public static final String PARAM_OFFSET = "OFFSET";
    public static final String PARAM_FILE = "FILE";
    public static final String PARAM_MONCHANNEL = "MC";
    public static final String PARAM_PAUSE = "PAUSE";
    public static final String PARAM_RESUME = "RESUME";
    
    /**
     * Ports lent to this link, indexed by channel number; null before a successful HELLO and after
     * the link drops.
     */
    private SoftPhoneBank spb;
    
    public EQBThread(PortMode portmode, String url) {
        super(portmode, url);
    }

    /**
     * An out-of-band error starts with "1 ERROR" and a negative reply starts with "1 -1". The
     * optional channel, a DESC field holding the code, and up to two quoted PARM values follow,
     * e.g. code 1001 with "4" and "2" for 4 requested, 2 available.
     */
    public void sendErr(int errcode, boolean outband, SoftPhone sp, String param1, String param2) {
        StringBuffer msg;
        if (outband) {
            msg = new StringBuffer("1 ERROR");
        } else {
            msg = new StringBuffer("1 -1");
        }
        if (sp != null) {
            msg.append(IC(sp));
        }
        msg.append(SocketHelper.Parameter("DESC", Integer.toString(errcode).trim()));
        if (param1 != null) {
            msg.append(SocketHelper.QuoteDelimitedParameter("PARM", param1.trim()));
        }
        if (param2 != null) {
            msg.append(SocketHelper.QuoteDelimitedParameter("PARM", param2.trim()));
        }

        sendIfUp(msg.toString());
    }
        
    public void sendIfUp(String msg) {
        getSocketHelper().sendIfUp(msg);
    }

    /**
     * "1 0" plus the channel is the positive reply to a per-channel command.
     */
    public void confirm(SoftPhone sp) {
        sendIfUp("1 0" + IC(sp));
    }
    
    /**
     * The channel number is the port's offset in this link's bank, looked up by its number, so spb
     * must be set.
     */
    public String IC(SoftPhone sp) {
        String s;
        synchronized (SoftPhoneBank.getGlobalLock()) {
            s = SocketHelper.Parameter(PARAM_CHANNEL, Integer.toString(spb.getOffsetInBank(sp.getNumber())).trim());
        }
        return s;
    }
    
    @Override
    public void run() {
        SystemBean sys = SystemBean.getInstance();
        log.info("EQBThread started");
        while (! isExitRequested() ) {
            // The license is checked on every pass, so a license that gains quality channels
            // starts the handler without restarting the thread.
            if (sys.getLicense().getQualityChans() > 0) {
                log.info("EQBThread starting socket handler");
                super.run();
                log.info("EQBThread ending");
            }
            if (!isExitRequested()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // do absolutely nothing
                }
            }
        }
    }

    public void processCommand(String command) {
        log.debug("Parsing " + command);

        // Commands match by substring, first match wins, so a line containing several keywords is
        // handled by the earliest test below.
        if (command.indexOf("HELLO") != -1) {
            processHello();

        } else if (command.indexOf("SHUTDOWN") != -1) {
            getSocketHelper().sendBYEandShutdown();
            
        } else if (command.indexOf("BYE") != -1) {
            shutdownSocket();
            
        } else {
            // All remaining commands address a single channel
            int channel = getSocketHelper().getNumericField(PARAM_CHANNEL);
            SoftPhone sp;
            synchronized (SoftPhoneBank.getGlobalLock()) {
                // A negative, out-of-range or pre-HELLO channel gets an in-band ERR_INVALID_PARAM
                // that echoes the raw IC text.
                if (channel < 0 || spb == null || channel >= spb.size()) {
                    sendErr(ERR_INVALID_PARAM, false, null, "IC", getSocketHelper().getDelimitedField("IC"));
                    return;
                }
                sp = spb.getSoftPhone(channel);
            }
            // Every port in the bank is expected to be owned by a QualityRecSPOwner.
            QualityRecSPOwner owner = (QualityRecSPOwner) sp.getOwner();
            // SERVICEOBSERVE, START, STOP, CALL ON and PLAY ON/OFF send no confirmation from this
            // method; the other recognized commands confirm after acting.
            if (command.indexOf("SERVICEOBSERVE ON") != -1) {
                owner.setTarget(getSocketHelper().getDelimitedField(PARAM_TARGET));

            } else if (command.indexOf("SERVICEOBSERVE OFF") != -1) {
                owner.clearTarget();
                
            } else if (command.indexOf("START") != -1) {
                owner.startRecording(getSocketHelper().getDelimitedField(PARAM_FILEROOT));
                
            } else if (command.indexOf("STOP") != -1) {
                owner.stopRecording();
                
            } else if (command.indexOf("CALL ON") != -1) {
                owner.call(getSocketHelper().getDelimitedField(PARAM_DIGITS));
                
            } else if (command.indexOf("CALL OFF") != -1) {
                owner.reset();
                confirm(sp);
                
            } else if (command.indexOf("PLAY ON") != -1) {
                owner.play(getSocketHelper().getDelimitedField(PARAM_FILE), getSocketHelper().getNumericField(PARAM_OFFSET));
                
            } else if (command.indexOf("PLAY OFF") != -1) {
                owner.stopPlaying();
                
            } else if (command.indexOf("MONITOR ON") != -1) {
                // When MC is negative or names no port in the bank, nothing is sent back.
                int monitored = getSocketHelper().getNumericField(PARAM_MONCHANNEL);
                if (monitored >= 0 && spb != null) {
                    SoftPhone monsp = spb.getSoftPhone(monitored);
                    if (monsp != null) {
                        owner.pipeFrom(monsp);
                        confirm(sp);
                    }
                }
                
            } else if (command.indexOf("MONITOR OFF") != -1) {
                owner.cancelPipe();
                confirm(sp);
                
            } else if (command.indexOf("PAUSE") != -1) {
                owner.setMask(true);
                confirm(sp);
                
            } else if (command.indexOf("RESUME") != -1) {
                owner.setMask(false);
                confirm(sp);
            
            } else if (command.indexOf("RESET") != -1) {
                owner.reset();
                confirm(sp);
                
            } else {
                sendErr(ERR_INVALID_PARAM, false, null, "COMMAND", command);
                log.warn("Unrecognized eQB message:" + command);
            }
        }
    }
    
    /**
     * Both counts must be present and non-negative; their sum is requested, so RECORD=2 and
     * REPLAY=1 ask for 3 ports, which become channels 0 to 2. When the controller refuses, it has
     * already sent the error and spb becomes null.
     */
    private void processHello() {
        int recordchans = getSocketHelper().getNumericField(PARAM_RECORD_CHANS);
        if (recordchans < 0) {
            sendErr(ERR_INVALID_PARAM, true, null, PARAM_RECORD_CHANS, null);
            return;
        }
        int replaychans = getSocketHelper().getNumericField(PARAM_REPLAY_CHANS);
        if (replaychans < 0) {
            sendErr(ERR_INVALID_PARAM, true, null, PARAM_REPLAY_CHANS, null);
            return;
        }
        
        int requested = recordchans + replaychans;
        spb = EQBPortPoolController.getInstance().getSoftPhones(this, requested);
        
        if (spb != null) {
            // Resets each claimed port and attaches it to this link.
            resetAll(this, requested);
        }
    }

    /**
     * Resets the owners of the first max ports and sets their EQB link to eqb; a null eqb detaches
     * them.
     */
    private void resetAll(EQBThread eqb, int max) {
        if (spb != null) {
            synchronized (SoftPhoneBank.getGlobalLock()) {
                for (int i = 0; i < max && i < spb.size(); i++) {
                    SoftPhone sp = spb.getSoftPhone(i);
                    QualityRecSPOwner qrspo = (QualityRecSPOwner) sp.getOwner();
                    qrspo.reset();
                    qrspo.setEqb(eqb);
                }
            }
        }
    }

    @Override
    protected void setLinkStatus(boolean status) {
        // Only a link-down with a bank acts: owners are reset and detached, ports go back to the
        // pool and the bank is dropped. Link-up changes nothing here.
        if (!status && spb != null) {
            resetAll(null, spb.size());
            EQBPortPoolController.getInstance().releaseSoftPhones(spb);
            spb = null;
        }
    }

    /**
     * Sends a keep-alive ping before the default slow poll.
     */
    @Override
    public void slowpoll() {
        // The ping goes out only while the link is up, through sendIfUp.
        sendIfUp("1 PING");
        super.slowpoll();
    }

}
