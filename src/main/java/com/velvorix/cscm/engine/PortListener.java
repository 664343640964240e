/*
 * Accepts incoming connections on a local port and starts one ListenerThread per remote address,
 * keeping them in a map keyed by that address. run loads the expected remote URLs from a setting,
 * then loops accepting with a one-second timeout so the exit flag is checked regularly. If no
 * connection has arrived once the connect timeout passes, onConnectTimeout drops unconnected
 * remotes and rewrites the setting. Access to the URL list is synchronized on remoteurls, which
 * also guards writes back through writeSecs.
 */
package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.Alarms;
import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.WatchedThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class PortListener extends WatchedThread {

    private static Logger log= Logger.getLogger(PortListener.class);
    
    /**
     * Also used as the lock for every method that reads or changes the remote list.
     */
    protected final ArrayList<String> remoteurls=new ArrayList<String>();

    /**
     * Keyed by the remote host address string; a second connection from the same address replaces
     * the earlier entry.
     */
    protected HashMap<String, ListenerThread> threads = new HashMap<String, ListenerThread>();
    /**
     * Kept in milliseconds; 0 disables the first-connection timeout check in run.
     */
    protected int connectTimeout=120*1000;
    protected long startedAt=0;
    private String name = null;
    private String threadclassname = null;
    private String urlsetting = null;
    private int port;

    public PortListener(String name, String settingname, String threadclassname, int defaultport) {
        this.name = name;
        this.threadclassname = threadclassname;
        this.urlsetting = settingname;
        // The port comes from the property name+".localport", e.g. "primary.localport", falling
        // back to defaultport.
        this.port = CSCMProperties.getInt(name+".localport", defaultport);
    }

    /**
     * True if any listed remote has a thread whose socket helper reports connected; remotes
     * without a thread are skipped.
     */
    public boolean anyConnected() {
    	synchronized (remoteurls) {
	        for (String url : remoteurls) {
	            ListenerThread p = threads.get(url);
	            if (p!=null && p.sockethelper.isConnected())
	                return true;
	        }
    	}
        return false;
    }

    public void run() {
        log.info("PortListener started");
        startedAt=System.currentTimeMillis();

        // populate list of remote standby servers (if any)
        SettingSemicolonList urllist = SystemBean.getInstance().getRemoteURLs(urlsetting);
        if (urllist != null) {
            for (String url : urllist.getEntries()) {
                // remove leading slash on IPV6 /xxxx 
                if (url.startsWith("/"))
                    url = url.substring(1);
                remoteurls.add(url);
            }
        }

        ServerSocket serversocket;
        try {
            serversocket = new ServerSocket(port);
            serversocket.setSoTimeout(1000);    // check exit flag once per second
        } catch (IOException ioe) {
            Alarms.generateAlarm("alarms."+name+".serversocket", 3, Integer.toString(port), ioe.getMessage());
            return;
        }

        while (!isExitRequested()) {
            String url = null;
        	try {
                // Check for first connection timeout expired
                long now = System.currentTimeMillis();
                // Fires at most once: startedAt is reset to 0 before the callback, so later passes
                // skip this check even if still nothing connects.
                if (threads.size()==0 && startedAt!=0 && connectTimeout!=0 && now-startedAt>connectTimeout) {
                    startedAt=0;
                    onConnectTimeout();
                }

                try {
                    Socket socket = serversocket.accept();
                    
                    InetSocketAddress remoteSocketAddress = (InetSocketAddress)socket.getRemoteSocketAddress(); 
                    // The bare host address, without port, becomes both the map key and part of
                    // the thread name.
                    url = remoteSocketAddress.getAddress().getHostAddress();
                    // this is new endpoint so start it
                    
	        
                    ListenerThread p = (ListenerThread)Class.forName("com.velvorix.cscm.engine."+threadclassname).newInstance(); 
                    // The thread object is built by class name inside this package via its
                    // no-argument constructor, then given this listener, the name and the accepted
                    // socket before its thread starts.
                    p.init(this, name, socket);
                    Thread t = new Thread(p, urlsetting+" "+url);
                    t.setDaemon(true);
                    // set before t.start so we won't go back into this block before we put it in threads
                    threads.put(url, p);
                    t.start();
                    // A successful start clears the link-error alarm for this address.
                    Alarms.clearFiltered(getLinkErr(), "alarms.url.linkup", getLinkErr()+url, null);
                    
                } catch (SocketTimeoutException ste) {
                } catch (Exception e) {
                    log.error("Link error", e);
                    // The alarm key joins the link-error prefix and the address; url is still null
                    // if the failure came before the address was read.
                    Alarms.addFiltered(3, getLinkErr()+url, getLinkErr(), url, e.getMessage());
                }
            } catch (Exception e) {
                Alarms.addFiltered(3, getLinkErr()+url, getLinkErr(), url, e.getMessage());
            }
        }
        try {
            serversocket.close();
        } catch (IOException ioe) {
            log.error("Error closing server socket", ioe);
        }
        // On exit only an exit request is set on each thread; nothing here waits for them to
        // finish.
        for (String u : threads.keySet()) {
            ListenerThread t = threads.get(u);
            t.setExitRequested(true);
        }
        log.info("PortListener Thread ending");
    }

    private String getLinkErr() {
        return "link."+name+".linkerr ";
    }

    /**
     * Takes seconds, e.g. 60 becomes 60000 ms.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout*1000;
    }

    /**
     * Duplicates are ignored; a new URL is appended and the whole list is written back to the
     * setting at once.
     */
    public void addRemote(String url) {
    	synchronized (remoteurls) {
	        for (String remoteurl : remoteurls) {
	            if (remoteurl.equals(url)) {
	                return;
	            }
	        }
	        remoteurls.add(url);
	        writeSecs();
    	}
    }

    /**
     * Joins the current list with ";" and stores it under urlsetting, e.g. a and b become "a;b".
     */
    private void writeSecs() {
        StringBuffer secs = new StringBuffer();
        synchronized (remoteurls) {
	        for (String remoteurl : remoteurls) {
	            if (secs.length()>0)
	                secs.append(";");
	            secs.append(remoteurl);
	        }
	        SystemBean.getInstance().setRemoteURLs(urlsetting, secs.toString());
        }
    }

    // drop remotes that have not connected when the connect timeout expires
    protected void onConnectTimeout() {
    	synchronized (remoteurls) {
	        // After a removal, i is stepped back so the element that shifted into slot i is still
	        // checked.
	        for (int i=0; i<remoteurls.size(); i++){
	            String url = remoteurls.get(i);
	            ListenerThread p = threads.get(url);
	            if (p==null) {
	                Alarms.generateAlarm("alarms."+name+".timeout", 3, "standby.reason.timeout", url);
	                remoteurls.remove(i);
	                i--;
	            }
	        }
	        writeSecs();
    	}
    }

    /**
     * Builds a snapshot under the lock, one entry per listed remote, with connected true only when
     * a thread exists and its socket is connected.
     */
    public LinkStatus[] getLinks() {
    	synchronized (remoteurls) {
    		ArrayList<LinkStatus> links = new ArrayList<LinkStatus>();
    		for (String url : remoteurls) {
    			ListenerThread p = threads.get(url);
    			links.add(new LinkStatus(url.startsWith("/") ? url.substring(1) : url, 
    					p!=null && p.sockethelper.isConnected(), null));
    		}
    		return links.toArray(new LinkStatus[links.size()]);
    	}
    }
}
