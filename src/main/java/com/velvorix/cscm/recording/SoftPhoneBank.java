package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.snmp.Node;
import com.velvorix.snmp.TableNode;
import com.velvorix.snmp.TableSubAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;
import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpSyntax;

public class SoftPhoneBank {
	
    public static SnmpObjectId CSCHANNELS = new SnmpObjectId("1.3.6.1.4.1.1815.1.1.2.1");
    private static Logger log = Logger.getLogger(SoftPhoneBank.class);

    /**
     * One lock shared by every bank, held for bank-wide walks such as resetAll, numPhonesByState
     * and SNMP populate.
     */
    private static final Object globalLock = new Object();		// common lock acros the product

    private final Object locallock = new Object();
    /**
     * Keyed by dial string and kept in insertion order, so positional lookups and SNMP row numbers
     * follow the order phones were added.
     */
    private LinkedHashMap<String,SoftPhone> softphones = new LinkedHashMap<String,SoftPhone>();
	
	/*
	 * Return reference to the one global lock
	 */
	public static Object getGlobalLock() {
		return globalLock;
	}

	/* 
	 * Remove all the softphones from there
	 */
	public void clear() {
    	synchronized(locallock) {
    		softphones.clear();
    	}
	}

	/* 
	 * Add a SoftPhone to the map
	 */
	public void addSoftPhone(SoftPhone phone) {
		if(phone == null)
			return;
    	synchronized(locallock) {
    		// A phone with the same dial string replaces the earlier entry.
    		softphones.put(phone.toDialString(), phone);
    	}
	}

	/* 
	 * Remove a SoftPhone from the map
	 */
	public void removeSoftPhone(SoftPhone phone) {
		if(phone == null) {
			log.debug("Asked to remove null softphone!");
			return;
		}
    	synchronized(locallock) {
    		if(softphones.containsKey(phone.toDialString())) {
    			softphones.remove(phone.toDialString());
    		}
    		else {
    			log.warn("Asked to remove "+phone.toDialString()+" but wasn't in softphones!");
    		}
    	}
	}
	
    /*
     * Look up a SoftPhone by its position in the bank.
     */
	public SoftPhone getSoftPhone(int n) {
		// The size check runs outside locallock, so a concurrent removal can still make it.next
		// throw.
		if(n >= softphones.size() || n < 0)
			throw new ArrayIndexOutOfBoundsException(n);
		else {
	    	synchronized(locallock) {
	    		Iterator<SoftPhone> it = iterator();
	    		SoftPhone sp = it.next();
		    	// Walks n steps from the first entry, so the cost grows with n.
		    	while(n-- > 0)
		    		sp = it.next();
		    	return sp;
	    	}
		}
	}
	
	public SoftPhone getSoftPhone(String number) {
    	synchronized(locallock) {
    		return softphones.get(number);
    	}
	}
	
	/**
	 * GEt soft phone by its target station
	 */
	public SoftPhone getByTarget(String targetstn) {
    	synchronized(locallock) {
    		for(SoftPhone sp : softphones.values()) {
    			// Returns the first match in insertion order; a null targetstn throws.
    			if(targetstn.equals(sp.getDialTargetStation()))
    				return sp;
    		}
    	}
		return null;
	}
	
	public SoftPhone getByFixedTarget(String targetstn) {
    	synchronized(locallock) {
    		for(SoftPhone sp : softphones.values()) {
    			if(targetstn.equals(sp.getDialTargetStation()) &&
    				sp.getOwner().getPortmode().isStnmode() &&
    				!sp.isClosing())
    				return sp;
    		}
    	}
		return null;
	}

    /*
     * Reset every softphone in the bank.
     */
	public void resetAll(String userId) {
    	// Takes the global lock and walks a snapshot copied under locallock, so adds or removes
    	// on this bank are not blocked during the walk.
    	synchronized(getGlobalLock()) {
        	SoftPhone[] phones;
        	synchronized(locallock) {
        		phones = toArray();
        	}
        	for(SoftPhone sp : phones) {
        		if(sp != null)
        			sp.reset(userId);
        	}
    	}
	}

	/*
	 * Scan our local bank
	 */
	public Iterator<SoftPhone> iterator() {
		return softphones.values() == null ? null : softphones.values().iterator();
	}

	public SoftPhone[] toArray() {
		// A snapshot array, letting callers iterate without holding locallock.
		return softphones.values().toArray(new SoftPhone[softphones.size()]);
	}

	/*
	 * Summarise states into an array of countes indexed by state number
	 */
	public int[] numPhonesByState() {
		return numPhonesByState(null);
	}

	public int[] numPhonesByState(StnRange rng) {
		int[] phonecounts = new int[SoftPhone.NUM_STATES];

		synchronized(getGlobalLock()) {
			for(SoftPhone softphone: toArray()) {
				// A null range counts every phone; the state number indexes the counts, so it must
				// stay below NUM_STATES.
				if(softphone != null && (rng == null || rng.overlaps(softphone.getStnRange())))
					phonecounts[softphone.getState()]++;
			}
		}
		return phonecounts;
	}

	/*
	 * Check if a physical port is in this port bank
	 */
	public boolean contains(SoftPhone phone) {
		return phone == null || phone.toDialString() == null ? false : softphones.containsKey(phone.toDialString());
	}

	public boolean contains(String name) {
		return softphones.containsKey(name);
	}

	/*
	 * Search for a MR by target station 
	 */
	public boolean containsTarget(String name) {
    	synchronized(locallock) {
    		for(SoftPhone sp : softphones.values()) {
    			if(name.equals(sp.getDialTargetStation()))
    				return true;
    		}
    	}
    	return false;
	}
	
	/*
	 * Give the ordinal of a softphone in the bank
	 */
	public int getOffsetInBank(long stnnumber) {
		int n = 0;
    	synchronized(locallock) {
    		for(SoftPhone sp : softphones.values()) {
    			// Returns the 0-based position in insertion order, or -1 when no phone has this
    			// number.
    			if(sp.getNumber() == stnnumber)
    				return n;
    			n++;
    		}
    	}
    	return -1;
	}

	/*
	 * Return (local) bank size
	 */
	public int size() {
		return softphones.size();
	}

    /**************************** SNMP *******************************/
    
	/*
	 *  CSChannelTable
	 */
	public static class ChannelTableSubAgent implements TableSubAgent {
	    /**
	     * Must equal the number of row entries filled in populate.
	     */
	    private int COLS = 7;
	 
	    /*
	     * Root of everything - registers as a table
	     */
	    public void register (Node root) {
	        new TableNode(CSCHANNELS, this, COLS).addTo(root);
	    }

	    /*
	     * Build the table rows, one per softphone, numbered from 1
	     */
	    public ArrayList populate() {
	    	ArrayList<SnmpSyntax[]> l = new ArrayList<SnmpSyntax[]>();
	   		
	   		Recorder rec = SystemBean.getInstance().getRecorder();
	   		if(rec != null) {
			    SoftPhoneBank spb = rec.getSoftphones();
			    // A null request is passed to the localization calls so SNMP rows use no request
			    // locale.
			    ServletRequest req = null;
			    
	    		synchronized(SoftPhoneBank.getGlobalLock()) {
	    			int i = 1;
	    			for(SoftPhone sp: spb.toArray()) {
	    				SnmpSyntax[] row = new SnmpSyntax[COLS];
	    				// Row indexes start at 1 and follow bank order, so they shift when phones
	    				// are added or removed.
	    				row[0] = new SnmpInt32(i++);
	    				row[1] = new SnmpOctetString(sp.toDialString().getBytes());
	    				row[2] = new SnmpOctetString(SystemBean.getLocalized(req, sp.getOwner().getPortmode().getShortNameToken()).getBytes());
	    				row[3] = new SnmpOctetString(sp.getLocalizedState(req).getBytes());
	    				row[4] = new SnmpOctetString(sp.getOwner().getOwnerForStatusDisplay().getBytes());
	    				row[5] = new SnmpOctetString(sp.getComment().getBytes());
	    				row[6] = new SnmpOctetString(sp.getOwner().getPortmode().getCodec().getBytes());
	    				l.add(row);
	    			}
	    		}
	   		}
	        return l;
	    }  
	}
}
