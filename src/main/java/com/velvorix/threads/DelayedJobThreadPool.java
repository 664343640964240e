/*
 * Extends the in-memory job pool so that each job runs no earlier than delayms after it was
 * queued. A worker removes the oldest job, sleeps in 500 ms steps until queued time plus delayms
 * has passed, then runs it. Because the job leaves the queue first, that worker holds it through
 * the wait and runs nothing else. Wait reporting subtracts the delay, so only lateness beyond it
 * counts.
 */
package com.velvorix.threads;

import org.apache.log4j.Logger;

/**
 * @see QueuedJobThreadPool
 * as well as the standard QueuedJobThreadPool features
 * this fires jobs subject to a specific delay
 *
 */

public class DelayedJobThreadPool extends QueuedJobThreadPool {
	private static Logger log = Logger.getLogger(DelayedJobThreadPool.class);

	private long delayms;
	
	public DelayedJobThreadPool(String name, long initialwaitMs, int priority,
			int numthreads, int acceptablewaitms) {
		super(name, acceptablewaitms, priority, numthreads);
		this.delayms = initialwaitMs;
	}

	public DelayedJobThreadPool(String name, long initialwaitMs, int priority,
			int numthreads) {
		super(name, 1000, priority, numthreads); // not going to be prompt
		this.delayms = initialwaitMs;
	}
	
	public DelayedJobThreadPool(String name, long initialwaitMs, int priority) {
		super(name, 1000, priority, 1);
		this.delayms = initialwaitMs;
	}

	protected void reportStarting(long startedat, long queuedAt) {
		// Example: queued at 1000, delay 5000, started at 6200 gives a reported wait of 200 ms.
		super.reportStarting(startedat, queuedAt+delayms);
	}
	
	public void run() {
		TimedRunnable target = null;
		while (true) {
			synchronized(queue) {
				while (queue.isEmpty()) {
					try
					{
						queue.wait();
					}
					catch (InterruptedException ignored)
					{}
				}

				target = (TimedRunnable) queue.remove(0);
				log.debug("Got job queued at "+target.getQueuedms());
			}

			if (target != null) {
				// delayms is reread on each pass, so setDelayms also affects a job already waiting
				// here.
				while (System.currentTimeMillis() < target.getQueuedms()+delayms) {
					try
					{
						log.debug("Sleeping");
						Thread.sleep(500);
					}
					catch (InterruptedException ignored)
					{}
				}
				try {
					target.run();
				} catch (Exception e) {
					log.error("Unhandled exception occurred in job on delayed queue "+ name+
							" of type "+target.getJobtype()+": "+e.getMessage(), e);
				}
			}
		}
	}

	public long getDelayms() {
		return delayms;
	}

	public void setDelayms(long delayms) {
		this.delayms = delayms;
	}
	
}
