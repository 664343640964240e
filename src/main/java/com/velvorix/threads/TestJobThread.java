package com.velvorix.threads;

//test queue where each time the tests end, something tries to restart them
// this stops them sitting round on a queue
// this could add latency to the testing, but this is OK
// because they all do a predetermined length of sleep
// and, for test purposes, the psuedo-random nature is sufficient

public class TestJobThread extends QueuedJobThreadPool {
    private int testsdone = 0;
    private int testspassed = 0;
    
    private double sumT = 0;
    private double sumTsquared = 0;
    
    public TestJobThread() {
        // An acceptable wait of 360,000,000 ms means wait and slow-job alarms in effect never fire
        // for test jobs.
        super("Test Queue", 360000000);
    }
    
    public double getAvg() {
        if (testsdone>0)
            return sumT/testsdone;
        else
            return 0;
    }
    
    public double getStdDev() {
        if (testsdone>1)
            return Math.sqrt((sumTsquared - sumT*sumT/testsdone)/(testsdone-1));
        else
            return 0;
    }
    
    public int getTestsDone() {
        return testsdone;
    }

    public void spawn(String testtype, int iterations, Runnable r) {
        super.spawn(testtype, new RepeatingRunnable(testtype, r, iterations));
    }
    
    private class RepeatingRunnable implements Runnable {
        String jobtype;
        private Runnable r;
        int iterations;
        
        public RepeatingRunnable (String jobtype, Runnable r, int iterations) {
            super();
            this.jobtype = jobtype;
            this.r = r;
            this.iterations = iterations;
        }

        public void run() {
            // Requeues itself after each run until the count reaches zero, so other tests queued
            // in between interleave with it.
            r.run();
            if (--iterations >0)
                TestJobThread.this.spawn(jobtype, this);
        }
    }

    public void passed() {
        testspassed++;
    }
    
    public int getTestsPassed() {
        return testspassed;
    }
    
    public double getPassRate() {
        if (testsdone>0)
            return (100.0*testspassed)/testsdone;
        else
            return 0;
    }

    public void clearCounts() {
        super.clearCounts();
        testsdone = 0;
        testspassed = 0;
        
        sumT = 0;
        sumTsquared = 0;
    }

    protected void reportStopping(long startedat,String jobtype) {
        super.reportStopping(startedat, jobtype);
        // durn is the shared field set by the superclass just above; with more than one thread,
        // another job can overwrite it first.
        sumT += (double)this.durn;
        // The square is taken in long arithmetic before the cast to double.
        sumTsquared += (double)(this.durn*this.durn);
        testsdone++;
    }

    public double getSumT() {
        return sumT;
    }

    public double getSumTsquared() {
        return sumTsquared;
    }
}
