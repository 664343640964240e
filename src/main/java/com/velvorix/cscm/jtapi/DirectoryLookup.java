/*
 * Keeps a lazily created, process-wide cache that maps address strings to directory names, and
 * answers whether an address is internal. A lookup first tries the cache, then returns null for
 * addresses longer than numberplan.maxlength, and otherwise asks the Provider held by JTAPIThread.
 * Only non-empty names are stored; any other result removes the entry, so the next call asks the
 * provider again. The cache map is also the lock for every read, write and purge. The thread body
 * holds no lookup work and only idles until an exit is requested.
 */
package com.velvorix.cscm.jtapi;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.threads.WatchedThread;

import java.util.TreeMap;

import javax.telephony.InvalidArgumentException;
import javax.telephony.Provider;
import javax.telephony.Terminal;
import javax.telephony.callcenter.ACDAddress;
import javax.telephony.callcenter.ACDManagerAddress;

import org.apache.log4j.Logger;

public class DirectoryLookup
		extends WatchedThread {
	private static Logger log = Logger.getLogger(DirectoryLookup.class);
	private static DirectoryLookup theInstance;

	public static String getCounts() {
		return "DirectoryLookup: directory x " + getInstance().directory.size();
	}

	/**
	 * Synchronized so that concurrent first callers all get the same instance.
	 */
	public static synchronized DirectoryLookup getInstance() {
		if (theInstance == null) {
			theInstance = new DirectoryLookup();
		}

		return theInstance;
	}

	public static String getDirName(String addr) {
		return getInstance().getDirectoryName(addr);
	}

	public static String getDirName(LucentAddress addr) {
		return getInstance().getDirectoryName(addr.getName());
	}

	private final TreeMap<String, String> directory = new TreeMap<>();
	/**
	 * Read once, when the singleton is built; with the default of 7, an uncached 10-character
	 * address returns null without reaching the provider.
	 */
	private int maxlength = CSCMProperties.getInt("numberplan.maxlength", 7);

	private DirectoryLookup() {
	}

	public void purge() {
		synchronized (this.directory) {
			this.directory.clear();
		}
	}

	public void run() {
		log.debug("Directory Lookup Thread Started");
		// Polls the exit flag once a second; an interrupt only cuts one sleep short and the loop
		// checks the flag again.
		while (!(isExitRequested()))
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException localInterruptedException) {
			}
		log.debug("Directory Lookup Thread ending");
	}

	private String getDirectoryName(String addr) {
		String name = getCachedName(addr);
		if (name != null) {
			return name;
		}
		// The length test comes after the cache check, but long addresses are never stored, so for
		// them the cache check always misses.
		if (addr.length() > this.maxlength) {
			return null;
		}
		return getFromJTAPI(addr);
	}

	private String getFromJTAPI(String addr) {
		String name = null;
		try {
			Provider prov = JTAPIThread.getProvider();
			if (prov != null) {
				LucentAddress address = (LucentAddress) prov.getAddress(addr);
				// ACD and ACD manager addresses skip the terminal check and go straight to the
				// directory-name query.
				if (!(address instanceof ACDManagerAddress) && !(address instanceof ACDAddress)) {
					Terminal[] terms = address.getTerminals();
					// A missing terminal array gives "" rather than null, so callers can tell an
					// address without terminals from a failed lookup.
					if (terms == null) {
						name = "";
					}
				}
				if (name == null) {
					long then = System.currentTimeMillis();
					name = address.getDirectoryName();
					log.debug("Directory name lookup of " + addr + " = " + name + " took "
							+ (System.currentTimeMillis() - then) + "ms");
				}
			}
		} catch (InvalidArgumentException e) {
			log.warn("Invalid address " + addr);
		}
		// Null or empty results remove any earlier entry, so a stale name is not served after the
		// provider stops reporting one.
		synchronized (this.directory) {
			if ((name != null) && (name.length() > 0))
				this.directory.put(addr, name);
			else {
				this.directory.remove(addr);
			}
		}
		return name;
	}

	private String getCachedName(String addr) {
		synchronized (this.directory) {
			return this.directory.get(addr);
		}
	}

	public boolean isInternal(String addr) {
		try {
			// Addresses longer than jtapi.numplanlength (16 by default, as in CallObserver) count as
			// external without asking the provider.
			if ((addr != null) && (addr.length() > CSCMProperties.getInt("jtapi.numplanlength", 16))) {
				return false;
			}
			Provider prov = JTAPIThread.getProvider();
			if (prov == null) {
				return false;
			}
			LucentAddress address = (LucentAddress) prov.getAddress(addr);
			// ACD and ACD manager addresses count as internal even though they have no terminals.
			if ((address instanceof ACDManagerAddress)) {
				return true;
			}
			if ((address instanceof ACDAddress)) {
				return true;
			}
			Terminal[] terms = address.getTerminals();
			// Any other address counts as internal only when it has at least one terminal.
			if ((terms == null) || (terms.length == 0)) {
				return false;
			}
			return true;
		} catch (InvalidArgumentException e) {
			log.warn("Invalid address " + addr);
			return false;
		}
	}
}
