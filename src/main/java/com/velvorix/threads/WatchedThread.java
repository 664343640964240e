package com.velvorix.threads;

/** superclass for thread classes watched (and if needed stopped/restarted) by
 * <code>ThreadWatcher</code>.   This class implements the Runnable interface for
 * a process loop and defines hooks for shutting down the thread.
 * 
 */
public abstract class WatchedThread implements Runnable {

    /**
     * Set by ThreadWatcher from another thread and volatile, so subclasses see the change
     * promptly.
     */
    private volatile boolean exitRequested = false;

    public boolean isExitRequested() {
        return exitRequested;
    }

    public void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }
}
