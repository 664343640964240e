package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.PortMode;
import com.velvorix.cscm.recording.PortPools;
import com.velvorix.cscm.recording.Recorder;
import com.velvorix.cscm.recording.SoftPhoneBank;

import javax.servlet.jsp.JspException;

/**
 * Loops through the port pools of the recorder. 
 * 
 */
public class IteratePortPoolsTag extends Alternator
{
    private String allAvailable;  // Includes pools with zero phones
    private PortPools portpools;
    private int[] phonecounts;
    private int actualrow;  // Index of the current port pool
    
    /**
     * Initialize in standard format for these tags.
     * @throws JspException
     */
    public int doStartTag() throws JspException
    {
        SystemBean sys=SystemBean.getInstance();
        Recorder rec=sys.getRecorder();
        int wantedrows=0;
        if (rec != null) {
            portpools=rec.getPortPools();
            // This local row shadows the inherited counter, and the index passed to modeAvailable
            // is the pool's logical position.
            for (int row=0; row < portpools.size(); row++) {
                PortMode pm=portpools.getLogicallyOrdered(row);
                // Count pools with phones (except "retain"), or any available pool when requested
                if (pm.getSoftphones().size() > 0 && 
                        !pm.getKey().equalsIgnoreCase("retain") ||
                    allAvailable != null && 
                        PortPools.modeAvailable(row)) {
                    wantedrows++;
                }
            }
        }
        // doStartTag counts the wanted pools, and getRecMode walks actualrow forward to reach
        // them.
        actualrow=0;
        return super.doStartTag(wantedrows);
    }
    
    /**
     * Increment the counter, and run again until we're out of rows.
     * @throws JspException
     */
    public int doAfterBody() throws JspException
    {
        actualrow++;
        return super.doAfterBody();
    }

    /**
     * Return the RecMode for this row of the table.
     * @return Mode for this row of the table
     */
    public PortMode getRecMode()
    {
        PortMode pm=null;
        if (portpools != null) {
            // Skips pools that fail the same test used in doStartTag, so the pool returned matches
            // the current row.
            while (actualrow < portpools.size()) {
                pm=portpools.getLogicallyOrdered(actualrow);
                // Hold the global softphone lock so the phone counts are consistent
                synchronized(SoftPhoneBank.getGlobalLock()) {
                    if (pm.getSoftphones().size() > 0 && 
                            !pm.getKey().equalsIgnoreCase("retain") ||
                        allAvailable != null && 
                            PortPools.modeAvailable(actualrow)) {
                        // The counts are saved for getPhonesInState, which reports on the pool
                        // returned last.
                        phonecounts=pm.getSoftphones().numPhonesByState();
                        return pm;
                    }
                }
                // Only reached when a pool is skipped; the matched pool keeps its index until
                // doAfterBody advances it.
                actualrow++;
            }
        }
        // Returns null when no recorder exists or no matching pool is left.
        return null;
    }
    
    /**
     * This method sums up the phones in a particular state for a particular 
     * port pool.
     * @param state The state to be counted
     * @return The number of phones in that state
     */
    public int getPhonesInState(int state)
    {
        // States outside the array range count as zero, as do all states before getRecMode finds a
        // pool.
        return phonecounts != null && state >=0 && state < phonecounts.length?
                phonecounts[state]:
                0;
    }
    
    /**
     * The allavailable attribute set to non-null implies we want to display
     * table entries for port pools with no licensed ports in them.
     * @param allAvailable Null or non-null
     */
    public void setAllavailable(String allAvailable)
    {
        this.allAvailable=allAvailable;
    }
}
