/*
 * Runs the single pool of socket links to the Unify controllers. The pool is needed when the
 * unify.required property is set or the system is active, and it opens one UnifyThread per
 * controller URL that SystemBean supplies. Besides creating threads, it sends a message to every
 * link, builds the STN parameter used in replies, and works out an overall fallback state from the
 * link states of all threads. When no link is up, every recording softphone owner is switched to
 * fallback. checkForStuck closes the socket of any thread that is connected but no longer polled.
 */
package com.velvorix.cscm.engine;

import java.util.Arrays;
import java.util.Iterator;

import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.RecordingSPOwner;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;
import com.velvorix.cscm.recording.SoftPhoneOwner;
import com.velvorix.cscm.service.CSCMProperties;

import org.apache.log4j.Logger;

public class UnifyPortPoolController extends SocketPoolController {
    private static Logger log = Logger.getLogger(UnifyPortPoolController.class);

    private static UnifyPortPoolController theInstance = null;

    /**
     * Overall fallback state from the last checkFallBack call; only a change in this value
     * triggers any action.
     */
    private boolean isInOverallVoxFallBack = false;
    
    /**
     * Lazily creates the singleton; synchronized so concurrent first calls cannot create two
     * controllers.
     */
    public static synchronized UnifyPortPoolController getInstance () {
        if (theInstance == null) {
            theInstance = new UnifyPortPoolController();
        }
        return theInstance;
    }

    private UnifyPortPoolController() {
        super("unify");
    }

    protected boolean isPoolNeeded() {
        return CSCMProperties.getBoolean("unify.required", false) || SystemBean.getInstance().isActive();
    }

    protected SettingSemicolonList getURLList () {
        return SystemBean.getInstance().getControllerURLs();
    }

    protected SocketThread getNewThread(String url) {
        return new UnifyThread(url);
    }

    protected String getLinkType() {
        return "link.type.unify";
    }

    public void tellAllUnifys(String msg) {
        // The cast assumes every pooled thread came from getNewThread, which only creates
        // UnifyThread instances.
        Iterator<SocketThread> it = Arrays.asList(getThreads()).iterator();
        while(it.hasNext()) {
            UnifyThread u = (UnifyThread)it.next();
            if (u.getSocketHelper() != null) {
                u.getSocketHelper().sendIfUp(msg);
            } else {
                log.debug("could not tell Unify as sockethelper not ready.");
            }
        }
    }
    
    /**
     * A port in STN mode reports its dial target station, unless its mode key is "conferenced";
     * every other port reports its dial string.
     */
    public String Stn(SoftPhone sp) {
        PortMode portmode = sp.getOwner().getPortmode();
        if (portmode.isStnmode() && !portmode.getKey().equals("conferenced")) {
            return SocketHelper.Parameter("STN",sp.getDialTargetStation());            
        }
        return SocketHelper.Parameter("STN", sp.toDialString());
    }

    public void checkFallBack() {
        // Starts as true, and any thread with its link up clears it, so an empty pool or an
        // all-down pool both mean fallback.
        boolean newfallbackstate = true;
        Iterator<SocketThread> it = Arrays.asList(getThreads()).iterator();
        while (it.hasNext()) {
            UnifyThread t = (UnifyThread)it.next();
            // As in tellAllUnifys, a thread whose socket helper is not ready yet counts as down.
            if (t.getSocketHelper() != null && t.getSocketHelper().isLinkUp()) {
                newfallbackstate = false;
            }
        }
        // Entering fallback switches all eligible ports on at once, while leaving fallback only
        // updates the flag.
        if (newfallbackstate != isInOverallVoxFallBack) {
            if (newfallbackstate) {
                setAllFallback (true, null);
            }
            // if turning fall back off, let events (eg user click) turn it off for each port
            isInOverallVoxFallBack = newfallbackstate;
            log.warn("OVERALL VOX Fallback state now = " + newfallbackstate);
            // Viability flag 32 is only tied to the link state when Unify is marked as required.
            if (CSCMProperties.getBoolean("unify.required", false)) {
                SystemBean.getInstance().setViable(32, !isInOverallVoxFallBack); 
            }
        }
    }
    
    /**
     * Copies the softphone list under the global bank lock and calls the owners after releasing
     * it. Only RecordingSPOwner owners are affected. Turning fallback on applies only to owners
     * with isFallbackOnAtStartup, while turning it off applies to all of them.
     */
    public void setAllFallback(boolean on, UnifyThread controller) {
        SoftPhone[] sps = null;
        synchronized (SoftPhoneBank.getGlobalLock()) {
            SoftPhoneBank spb = SystemBean.getInstance().getRecorder().getSoftphones();
            sps = spb.toArray();
        }
        for (SoftPhone sp : sps) {
            SoftPhoneOwner owner = sp.getOwner();
            if (owner instanceof RecordingSPOwner) {
                RecordingSPOwner rspowner = (RecordingSPOwner)owner;
                if (!on || rspowner.isFallbackOnAtStartup()) {
                    rspowner.setFallback(on, controller);
                }
            }
        }
        
    }
    
    public void checkForStuck () {
        Iterator it = Arrays.asList(getThreads()).iterator();
        while (it.hasNext()) {
            UnifyThread u = (UnifyThread)it.next();
            if (u.isStuck()) {
                log.error("Unify thread stuck.");
                u.shutdownSocket();
            }
        }
    }

}
