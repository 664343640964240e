package com.velvorix.cscm.recording;

import org.apache.log4j.Logger;

/**
 * Keeps track of the maximum ports used both for the day and since the last 
 * periodic reset.
 */

public class Usage {
	private static Logger log = Logger.getLogger(Usage.class);

	/**
	 * Maxima are only raised by oneBusy and lowered by the resets, so each stays at least the
	 * current count.
	 */
	private int current=0, maxtoday, maxperiod;
	private Usage parent;
	
	/**
	 * Constructor.  Parent may be null.
	 * @param p the parent usage that is updated as well, or null
	 */
	public Usage(Usage p){
		this.parent = p;
		// Both maxima start equal to the current count, which is zero at construction.
		resetDay();
		resetPeriod();
	}
	
	/**
	 * Called when a port becomes busy to update the usage statistics.
	 */
	public void oneBusy(){
		current++;
		log.debug("One Busy - now "+current);
		if (current>maxtoday)
			maxtoday=current;
		if (current>maxperiod)
			maxperiod=current;
		if (parent!=null)
			parent.oneBusy();
	}
	
	/**
	 * Call to indicate a port has become free.
	 */
	public void oneFree(){
		// No floor at zero; an extra oneFree makes the count negative.
		current--;
		log.debug("One free - now "+current);
		if (parent!=null)
			parent.oneFree();
	}
	
	/**
	 * Periodic reset call
	 */
	public void resetPeriod(){
		// Resetting to the current count, not to zero, keeps ports that are still busy in the new
		// period's maximum.
		maxperiod=current;		
	}
	
	/**
	 * Daily reset call
	 */
	public void resetDay(){
		maxtoday=current;
	}
	
	/**
	 * @return the maximum usage since the last daily reset
	 */
	public int getMaxToday(){
		return maxtoday;
	}
	
	/**
	 * @return the maximum usage since the last periodic reset
	 */
	public int getMaxPeriod(){
		return maxperiod;
	}
	
	/**
	 * @return The currently busy port count
	 */
	public int getCurrent(){
		return current;
	}
}
