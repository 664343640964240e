/*
 * Keeps named WatchedThread runnables running as daemon threads and restarts any that stop, until
 * shutdown. getInstance lazily creates one watcher, which starts a daemon thread named
 * ThreadWatcher. Each second that thread walks all descriptors and lets each one decide whether to
 * restart. Restarts are spaced by a backoff that doubles from 1 s up to 60 s. addThread registers
 * a runnable under its name and starts it. stop and stopAll remove entries, set the runnable's
 * exit flag and join its thread. A start, first or restart, is skipped with a warning while the
 * system licence reports invalid.
 */
package com.velvorix.threads;

import com.velvorix.cscm.admin.SystemBean;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class watches any number of threads passed to it as
 * WatchedThread. If one fails, then it relaunches it.
 * 
 * 
 */
public class ThreadWatcher implements Runnable
{
    public static final int DEFAULT_WAIT=2000;
    /**
     * Upper bound in ms on the restart backoff.
     */
    public static final int MAX_WAIT=60000;
    private static Logger log = Logger.getLogger(ThreadWatcher.class);
    
    private static ThreadWatcher theInstance;
    
    private final HashMap<String, ThreadDescriptor> threads =
            new HashMap<String, ThreadDescriptor>();
    
    /**
     * Once false, the watcher loop ends after its current sleep and check, so no more restarts
     * happen.
     */
    private boolean keepRunning = true; // once shutting down, while we
    // still cover the remaining existing threads
    // they should not be restarted
    
    public static synchronized ThreadWatcher getInstance()
    {
        if (theInstance == null) {
            theInstance = new ThreadWatcher();
        }
        return theInstance;
    }

    
    private ThreadWatcher() {
        // start restarter thread
        Thread restarter = new Thread(this);
        restarter.setDaemon(true);
        restarter.setName("ThreadWatcher");
        restarter.start();
    }
    
    public synchronized void addThread(WatchedThread threadClass,
            String name) {
        synchronized (threads) {
            ThreadDescriptor td = new ThreadDescriptor(
                    threadClass, name);
            // A second addThread with the same name replaces the descriptor, and the earlier
            // thread is no longer watched or stopped.
            threads.put(name,td);
            
            kickOffThread(td);
            log.debug("added and started thread " + name);
        }
    }
    
    private void kickOffThread(ThreadDescriptor td) {
        td.startNewThread();
    }
    
    public synchronized void stopAll(int timeout) {
        synchronized (threads) {
            keepRunning = false;
            
            // stop removes each entry it handles, so this loop ends when the map is empty; each
            // stop may wait up to timeout, so the total can reach count times timeout.
            while (!threads.isEmpty()) {
                Iterator iter = threads.keySet().iterator();
                stop((String)iter.next(), timeout);
            }
        }
    }
    
    /** asks a thread to close down
     * @param timeout maximum time to wait for the thread to die - zero means wait indefinitely
     */
    public synchronized void stop(String name, int timeout) {
        synchronized (threads) {
            ThreadDescriptor td = threads.get(name);
            if (td !=null) {
                // The entry is removed before the kill, so a thread that does not exit in time is
                // still never restarted.
                threads.remove(name);
                boolean ok = td.killThread(timeout);
                if (ok)
                    log.debug("Thread " + name + " died ok");
                else
                    log.warn("Thread " + name + " did not die in time");
            } else
                log.warn("Thread " + name + " not present!");
        }
    }
    
    public boolean threadExists(String name) {
        return threads.get(name) != null;
    }
    
    public void run() {
        log.info("Thread Watcher started");
        while (keepRunning) {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {}
            runCheck();
        }
        log.info("Thread Watcher ends");
    }
    
    private synchronized void runCheck() {
        synchronized (threads) {
            // Both locks are held for the walk; restartIfNeeded never changes the map, so
            // iterating here is consistent.
            for (String s : threads.keySet()) {
                ThreadDescriptor td = threads.get(s);
                td.restartIfNeeded();
            }
        }
    }
    
    private class ThreadDescriptor {
        private WatchedThread threadClass;
        private Thread thread;
        private boolean waitingRestart = false;
        private long startTime;
        private long nextStartTime=System.currentTimeMillis();
        /**
         * Restart delay in ms for the next death, doubled after each scheduled restart.
         */
        private int backoff = 1000;
        private String name;
        
        
        public ThreadDescriptor(WatchedThread threadClass, String name) {
            this.threadClass = threadClass;
            this.name = name;
        }
        
        public String getName() {
            return name;
        }

        public void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }
        
        public void startNewThread() {
            thread = new Thread(threadClass, name);
            thread.setDaemon(true);
            this.startTime = System.currentTimeMillis();
            // With an invalid licence the Thread is built but never started, so isAlive stays
            // false; once 100 ms have passed, restartIfNeeded treats it as dead and retries it
            // under backoff.
            if (!SystemBean.getInstance().getLicense().isValid()) {
                log.warn("license invalid");
            } else
                thread.start();
        }
        
        public boolean killThread(int timeout) {
            // This also covers a thread that was never started, which returns true at once.
            if(!thread.isAlive())
                return true; // if it had already died we are set!
            
            threadClass.setExitRequested(true);
            try {
                // A timeout of zero makes join wait with no limit.
                thread.join(timeout);
            } catch (InterruptedException ie) {
                // let the thread die out on its own
            }
            
            if(thread.isAlive())
                return false;
            else
                return true;
        }

        public void restartIfNeeded()
        {
            long now = System.currentTimeMillis();
            // A dead thread is ignored within 100 ms of its start. A thread alive for more than 70
            // s since its start resets the backoff to 1 s.
            if (thread.isAlive() || now-startTime < 100) {
                // if that was a very quick exit, not more than 100ms, ignore it
                // as a restart
                if (now-startTime>70000) {
                    backoff=1000;
                }
            } else {
                // Restart takes two checks: the first after death schedules nextStartTime, and a
                // later one past that time starts the thread. Traced from 1000, the delays are 1,
                // 2, 4, 8, 16 and 32 s; doubling 32000 gives 64000, capped to 60000. Because
                // checks run about once a second, each restart lands up to a second later than the
                // delay.
                if (!waitingRestart) {
                    nextStartTime = now + backoff;
                    backoff*=2;
                    if (backoff >= MAX_WAIT)
                        backoff = MAX_WAIT;
                    waitingRestart = true;
                } else {
                    if (now > nextStartTime) {
                        waitingRestart = false;
                        log.warn("restarting thread "+name);
                        startNewThread();
                    }
                }
            }
        }   
    }
}
