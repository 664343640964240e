package com.velvorix.cscm.tags;

import com.velvorix.cscm.admin.PooledStnRange;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.cscm.recording.PortMode;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class iterates over the stn ranges of the current port pool of the 
 * enclosing IteratePortPoolsTag. Pools with fewer than 2 ranges, stn mode 
 * pools and the quality pool get no iterations.
 * 
 */
public class IterateSubPoolsTag extends TagSupport
{
    private int row;
    private int rows;
    PortMode pm;
    ArrayList rngs;
    private int[] phonecounts;

    public int doStartTag() throws JspException
    {
        IteratePortPoolsTag outer=(IteratePortPoolsTag)
        findAncestorWithClass(this, IteratePortPoolsTag.class);
        
        if (outer == null) {
            return SKIP_BODY;
        }
        // This takes the outer tag's current pool and moves the outer index past any pools it
        // skips.
        pm=outer.getRecMode();
        rows=0;
        row=0;
        if (pm==null) {
            // No current port pool
            return SKIP_BODY;
        }
        
        if (!pm.isStnmode() && !pm.getKey().equalsIgnoreCase("quality")) {
            /*
             * Iterate over pool ID ranges
             */
            rngs=pm.getStnPool().stnRanges;
            // A pool with only one range shows no sub-rows, since the pool row already covers it.
            if (rngs.size()<2) {
                return SKIP_BODY;
            } else {
                rows=pm.getStnPool().stnRanges.size();
                return EVAL_BODY_INCLUDE;        
            }
        } else {
            // Clearing rngs makes getPooledStnRange return null for stn-mode pools and the
            // "quality" pool.
            rngs=null;
            return SKIP_BODY;
        }
    }

    /**
     * Increment the counter, and run again until we're out of rows.
     * @throws JspException
     */
    public int doAfterBody() throws JspException
    {
        row++;
        return row < rows? EVAL_BODY_AGAIN: SKIP_BODY;
    }    
    
    /**
     * This method returns the pooled phone range for the current row, and 
     * determines how many ports of that range are in each state.
     * @return The current range, or null if there are no ranges
     */
    public PooledStnRange getPooledStnRange()
    {
        if (rngs != null) {
            // Each call recounts the phones by state for this range, so call it before
            // getPhonesInState.
            StnRange rng=(StnRange)rngs.get(row);
            phonecounts=pm.getSoftphones().numPhonesByState(rng);
            return (PooledStnRange)rng;
        } else {
            return null;
        }
    }
    
    /**
     * Get the count of phones in the specified state in the current phone pool 
     * and range.
     * @param state Phone state to be counted
     * @return Number of phones in the state
     */
    public int getPhonesInState(int state)
    {
        return phonecounts != null && state >=0 && state < phonecounts.length?
                phonecounts[state]:
                0;
    }
}
