package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.StnBulkStnRange;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.calldetails.RecordingParty;

import org.apache.log4j.Logger;

/**
 * This class implements service observing for Unified systems.
 */

public class UnifyServObsSPOwner extends ServObsRecSPOwner {

	private static Logger log = Logger.getLogger(UnifyServObsSPOwner.class);
	
	@Override
	public void onRegistered(){
		super.onRegistered();
		// Set the station we will be monitoring.
		setTarget(softphone.getDialTargetStation());
	}
	
	@Override
	public void onHangup() {
		log.warn("Station mode softphone "+getNumber()+" hung up!");
		super.onHangup();
		// Set the monitored station again
		setTarget(softphone.getDialTargetStation());
	}
	
	@Override
	public boolean isCallWanted(boolean incoming, String vdn, RecordingParty[] parties){
		// Use the StnRange to see if we're interested in this call
		StnRange rng = getSoftPhone().getStnRange();
		if (rng instanceof StnBulkStnRange){
			// The range takes an array, so a null VDN becomes an empty array rather than a
			// one-element array holding null.
			String[] vdns = new String[vdn==null ? 0:1];
			if (vdn!=null)
				vdns[0] = vdn;
			// With fallback off every call is wanted; the range filters only when fallback is on.
			return (!getFallback() || 
					((StnBulkStnRange)rng).isCallWanted(incoming, vdns, parties, getPortmode()));
		}
		else {
			log.error("Invalid range type on softphone "+softphone.toDialString());
			// An unexpected range type is logged but the call is still recorded.
			return true;
		}			
	}
	
	/**
	 * Check the fallback flag - fallback to personal mailbox
	 */
	@Override
	protected boolean isFallbackOnByDefault(){
		return false;
	}
}
