/*
 * Single instance of the port listener for the primary side: it listens on "primary.localport"
 * (default 1414), keeps remote addresses under the "standbys" setting, and starts a PrimaryThread
 * per connection. It tracks a starting state that ends when the connect timeout fires or a standby
 * connects or reports active. Standby serial numbers are kept in a set, loaded lazily from a
 * setting and written back whenever a new one is added.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.CSCMProperties;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class PrimaryListener extends PortListener {

    private static Logger log= Logger.getLogger(PrimaryListener.class);
    public static final String NAME = "primary";
    public static final String FARENDNAME = "standbys";
    
    /**
     * Used only as the default when the "primary.localport" property is absent.
     */
    public static int DEFAULT_PORT = 1414;
    private static PrimaryListener theInstance=null;
    private final HashSet<String> serialnums=new HashSet<String>();
    SettingSemicolonList standbies;
    private boolean starting=true;

    public static synchronized PrimaryListener getInstance() {
        if (theInstance==null)
            theInstance=new PrimaryListener();
        return theInstance;
    }

    private PrimaryListener() {
        super(NAME, FARENDNAME, "PrimaryThread", DEFAULT_PORT);
    }

    @Override
    public void run() {
        // On a standby-licensed server the listener exits at once unless the property standby.main
        // is true.
        if (SystemBean.getInstance().getLicense().isStandbyServer() && !CSCMProperties.getBoolean("standby.main", false))
        	return;
        log.info("PrimaryListener started");
        // The property is in seconds, default 60, and is converted to milliseconds by
        // setConnectTimeout.
        setConnectTimeout(CSCMProperties.getInt("standby.connecttimeout", 60));
        super.run();
        log.info("PrimaryListener Thread ending");
    }

    @Override
    protected void onConnectTimeout() {
        // Cleared before unconnected remotes are dropped so that checkActive, called afterwards,
        // already sees the listener as no longer starting.
        starting=false;

        super.onConnectTimeout();

        SystemBean.getInstance().checkActive();
    }

    /**
     * anyActive is evaluated only while starting is still true, and it may clear that flag itself.
     */
    public boolean isStarting() {return starting && !anyActive();}
    
    public boolean anyActive() {
    	synchronized (remoteurls) {
	        for (String url : remoteurls) {
	            // The cast holds because this listener always creates PrimaryThread instances for
	            // its connections.
	            PrimaryThread p = (PrimaryThread)threads.get(url);
	            if (p!=null && p.sockethelper.isConnected() && p.isStandbyActiveOnConn()) {
	                starting=false;
	                return true;
	            }
	        }
    	}
        return false;
    }

    public boolean isMainStandbyActive() {
    	synchronized (remoteurls) {
	        for (String url : remoteurls) {
	            PrimaryThread p = (PrimaryThread)threads.get(url);
	            if (p!=null && p.sockethelper.isConnected() && p.isStandbyActiveOnConn() && p.isIsstandbymain())
	                return true;
	        }
    	}
        return false;
    }

    public boolean isMainStandbyConnected() {
    	synchronized (remoteurls) {
	        for (String url : remoteurls) {
	            PrimaryThread p = (PrimaryThread)threads.get(url);
	            if (p!=null && p.sockethelper.isConnected() && p.isIsstandbymain())
	                return true;
	        }
    	}
        return false;
    }

    /**
     * getNumStandbies runs first so the set is loaded from the setting before the duplicate check;
     * the setting is then rewritten with every serial joined by ";".
     */
    public void addStandby(String serialnum) {
        synchronized (serialnums) {
	        getNumStandbies();
	        if (serialnums.contains(serialnum))
	            return;
	        serialnums.add(serialnum);
	        StringBuffer sb = new StringBuffer();
	        for (String sn : serialnums) {
	            if (sb.length()>0)
	                sb.append(";");
	            sb.append(sn);
	        }
	        standbies.setRawValue(sb.toString(), null);
        }
    }
    
    public int getNumStandbies() {
        synchronized (serialnums) {
	        // Loads the set only on first use; later calls just return the size of the set.
	        if (standbies==null) {
	            standbies =new SettingSemicolonList("flags.standbyserialnos", "", 0, 200000);
	            for (String serial : standbies.getEntries())
	                serialnums.add(serial);
	        }
	        return serialnums.size();
        }
    }

    @Override
    public boolean anyConnected() {
    	// Any connected remote ends the starting state, even one not yet reporting active.
    	if (super.anyConnected()) {
    		starting = false;
    		return true;
    	}
    	return false;
    }
}
