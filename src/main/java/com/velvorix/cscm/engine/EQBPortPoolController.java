/*
 * Lends softphone ports from the quality port mode to EQB socket threads, within a licensed
 * channel count, and takes them back. getInstance lazily creates one controller; its base class
 * supplies the port mode and builds an EQBThread for each socket URL through getNewThread. An
 * EQBThread requests ports through getSoftPhones when it handles HELLO and returns them through
 * releaseSoftPhones when its link goes down. usedSoftPhones holds every port currently lent and is
 * the lock for refresh, getSoftPhones and releaseSoftPhones.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.License;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.recording.SoftPhoneBank;

import org.apache.log4j.Logger;

public class EQBPortPoolController extends PortPoolController {
    private static Logger log = Logger.getLogger(EQBPortPoolController.class);

    private static EQBPortPoolController theInstance = null;
    
    private final SoftPhoneBank usedSoftPhones = new SoftPhoneBank();
    
    public static synchronized EQBPortPoolController getInstance() {
        if (theInstance == null) {
            theInstance = new EQBPortPoolController();
        }
        return theInstance;
    }

    /**
     * Private constructor
     */
    private EQBPortPoolController() {
        super("quality");
    }

    /**
     * Stops the socket threads first, then forgets every lent port, so the full pool is available
     * again.
     */
    public void refresh() {
        killSocketThreads();
        synchronized (usedSoftPhones) {
            usedSoftPhones.clear();
        }
    }

    /**
     * The range argument is ignored; any removal rebuilds through refresh.
     */
    public void removeStnRange(StnRange rng) {
        refresh();
    }

    @Override
    protected boolean isPoolNeeded() {
        // a replay server needs no pool
        License lic = SystemBean.getInstance().getLicense();
        // The pool is built only when this server is not licensed as a replay server and the base
        // conditions also hold.
        return ! lic.isReplayServer() && super.isPoolNeeded();
    }

    @Override
    protected SocketThread getNewThread(String url) {
        return new EQBThread(getPortmode(), url);
    }

    @Override
    protected String getLinkType() {
        return "link.type.eqb";
    }

    /**
     * Checks the free ports first, then the license. For example, with 8 softphones, 5 lent and 6
     * licensed, a request for 3 passes the free check (3 ≤ 3) but fails the license check (8 > 6),
     * sending ERR_LICENSE_EXCEEDED with "8" and "6" and returning null. On success it scans the
     * port mode in order, taking ports whose dial string is not already lent.
     */
    public SoftPhoneBank getSoftPhones(EQBThread owner, int requested) {
        synchronized (usedSoftPhones) {
            int available = getPortmode().getSoftphones().size() - usedSoftPhones.size();
            int allowed = SystemBean.getInstance().getLicense().getQualityChans();
            
            if (requested > available) {
                owner.sendErr(EQBThread.ERR_INSUFFICIENT_PORTS, true, null, Integer.toString(requested), Integer.toString(available));
                return null;
            }
            
            if (requested + usedSoftPhones.size() > allowed) {
                owner.sendErr(EQBThread.ERR_LICENSE_EXCEEDED, true, null, 
                    Integer.toString(requested + usedSoftPhones.size()), 
                    Integer.toString(allowed));
                return null;
            }
            
            // Allocate the softphones
            SoftPhoneBank spb = new SoftPhoneBank();
            for (int i = 0; requested > 0 && i < getPortmode().getSoftphones().size(); i++) {
                SoftPhone sp = getPortmode().getSoftphones().getSoftPhone(i);
                if (usedSoftPhones.getSoftPhone(sp.toDialString()) == null) {
                    log.debug("Allocating port " + sp.toDialString() + " to EQB thread");
                    spb.addSoftPhone(sp);
                    usedSoftPhones.addSoftPhone(sp);
                    // Returns as soon as the count is met; the return after the loop covers a
                    // request of 0, which yields an empty bank.
                    if (--requested == 0) {
                        return spb;
                    }
                }
            }
            return spb;
        }
    }

    /**
     * Removes each port in the returned bank from the lent set, under the same lock as allocation.
     */
    public void releaseSoftPhones(SoftPhoneBank spb) {
        synchronized (usedSoftPhones) {
            for (int i = 0; i < spb.size(); i++) {
                SoftPhone sp = spb.getSoftPhone(i);
                log.debug("Releasing port " + sp.toDialString() + " from EQB thread");
                usedSoftPhones.removeSoftPhone(sp);
            }
        }
    }
}
