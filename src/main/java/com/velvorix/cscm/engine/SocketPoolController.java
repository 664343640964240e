package com.velvorix.cscm.engine;

import com.velvorix.cscm.admin.SettingSemicolonList;
import com.velvorix.threads.ThreadWatcher;
import com.velvorix.threads.WatchedThread;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This is a generic thread which controls a pool of SocketThreads
 *
 */
public abstract class SocketPoolController extends WatchedThread {
	public static final int DEFAULT_PORT = 1415;		// default port to use for connections

	private static Logger log = Logger.getLogger(SocketPoolController.class);

	private String name;
	protected final ArrayList<SocketThread> threads = new ArrayList<SocketThread>();

	public SocketPoolController(String poolname) {
		this.name = poolname;
	}

	protected SocketThread[] getThreads() {
		SocketThread[] threads;
		synchronized (this.threads) {
			threads = this.threads.toArray(new SocketThread[this.threads.size()]);
		}
		return threads;
	}

	protected abstract SocketThread getNewThread(String url);

	protected abstract String getLinkType();

	public void run() {
		log.info("SocketPoolController Thread "+name+"started");

		while (!isExitRequested()) {
			if (isPoolNeeded()) {
				checkSocketThreads();
			} else {
				killSocketThreads();
			}

			if(!isExitRequested()) {
				try {Thread.sleep(1000);} catch (InterruptedException e) {}
			}
		}
		log.info("SocketPoolController Thread "+name+" ending");


	}


	protected void checkSocketThreads() {
		synchronized (threads) {
			// Make sure something started for each URL required
			HashSet<String> required = getURLs();

			// First close any URLs not required
			for (int i=0; i < threads.size(); i++) {
				SocketThread t = threads.get(i);
				String url = t.getURL();
				if (required.contains(url))
					// Have this one
					required.remove(url);
				else {
					log.debug("Stopping unwanted thread on "+url);
					ThreadWatcher.getInstance().stop(getThreadName(url), 2000);
					// Removing shifts later items left, so the index steps back to avoid skipping
					// one.
					threads.remove(i);
					i--;	// next thread has moved into this slot
				}
			}
			// Start any required threads not already running
			for (String url : required) {
				SocketThread newthread = getNewThread(url);
				threads.add(newthread);
				ThreadWatcher.getInstance().addThread(newthread, getThreadName(url));
			}
		}
	}


	protected abstract boolean isPoolNeeded();


	public void killSocketThreads() {
		SocketThread [] s;
		synchronized (threads) {
			// getThreads takes the same lock again, which is allowed since Java locks are
			// reentrant.
			s = getThreads();
			threads.clear();
		}
		// Threads are stopped outside the lock since each stop may wait up to 2000 ms.
		for (SocketThread t : s) {
			ThreadWatcher.getInstance().stop(getThreadName(t.getURL()), 2000);
		}
	}

	private String getThreadName(String url) {
		return name+"@"+url;
	}

	public int getThreadCount() {
		return threads.size();
	}

	/**
	 *
	 * Convert supplied URL list into URLs with ports
	 */
	protected HashSet<String> getURLs() {
		HashSet<String> urls = new HashSet<String>();

		SettingSemicolonList urlsetting = getURLList();
		if (urlsetting != null) {
			for (int i=0; i < urlsetting.getNumEntries(); i++) {
				String url = urlsetting.getNthEntry(i);
				// Adds the default port only when no colon is present, e.g. "host" becomes
				// "host:1415"; an empty entry is kept as is.
				if (url.length() > 0 && url.indexOf(":") == -1) {
					// There is no port so add default
					url = url + ":" + Integer.toString(getDefaultPort());
				}
				urls.add(url);
			}
		}
		return urls;
	}

	protected abstract SettingSemicolonList getURLList();

	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/*
	Get the status of current connections
	 */
	public LinkStatus [] getLinks() {
		ArrayList<LinkStatus> links = new ArrayList<LinkStatus>();

		for (SocketThread thread : getThreads()) {
			SocketHelper socketHelper = thread.getSocketHelper();
			// A thread with no helper yet counts as down.
			links.add(new LinkStatus(thread.getURL(), socketHelper != null && socketHelper.isConnected(), getLinkType()));
		}

		return links.toArray(new LinkStatus[links.size()]);
	}
}
