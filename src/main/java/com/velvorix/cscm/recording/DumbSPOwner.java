package com.velvorix.cscm.recording;

import com.velvorix.cscm.engine.UnifyThread;
import com.velvorix.cscm.jtapi.CallDetailSnapshot;
import com.velvorix.cscm.jtapi.CallObserver;

/**
 * interface to our "fake" softphone owner which does the work of the
 * softrecorder for the DumbRecorder.
 * 
 *
 */
public interface DumbSPOwner {
	public void setObserver(CallObserver observer);
	
	public CallObserver getObserver();
	
    public String getNumber();
    
   
    
    /**
     * States follow the softphone owner codes, where 2 is idle and 3 is setup.
     */
    public int getState();
	
	
	public void hangup();
	
	
	public void breakRecording();
	
	
    /**
     * kill the recording with a flag which means we determined the hangup.
     */
    public void externalStop();
    
	
	/**
	 * limitintime bounds which snapshots are taken into account when adding.
	 */
	public void addSnapshotTo(long limitintime, CallDetailSnapshot snapshot);
	
	public void addSnapshot(CallDetailSnapshot snapshot);
	
	public int getSnapshotCount();
	
	/**
     * called by a controller who has adopted us
     */
    public void onTick();

    
    public void goSetup();
    
    public boolean isBusyOrRecentlyFreed();
    
	public void setActivity(boolean recordaudio);
	
	
    /**
     * since many recordings may be handled in the same call, most tagging is per party.
     * 
     * @param inum - internal call id for the tag
     * @param tag - the tag to add
     */
    public void tagByINum(long inum, String tag);
	
    public void tagNextCall(String tag);
	
	public void tagCurrentCall(String tag);
	
	
	/**
	 * flag us as being a fallback line on a thread.
	 *  
	 * @param b
	 * @param t
	 */
	public void setFallback(boolean b, UnifyThread t);
	
	
	/**
	 * tell us that the given controller thread is dead.
	 * 
	 * @param t
	 *
	 */
	public void controllerDead(UnifyThread t);
	
	
	public void setRecording(boolean r);
	
	public void setMask(boolean m);
}
