package com.velvorix.threads;

import com.velvorix.cscm.service.CSCMProperties;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is a utility which provides an in-memory queue to store jobs in,
 * and a pool of threads which execute jobs from the queue.
 * Waits and run times are monitored and reported when they exceed
 * the acceptable limits.
 */
public class QueuedJobThreadPool
implements Runnable
{
	private static Logger log = Logger.getLogger(QueuedJobThreadPool.class);

	private long longestWait = 0;
	private long longestRun = 0;

	private long acceptableWait;
	protected String name;
	private int threads;
	protected long durn = 0;
	private int jobcount;
	
	/** the job queue of TimedRunnables; access is synchronized on the queue itself
	 */
	protected List queue;
	private boolean paused = false;
	
	public QueuedJobThreadPool(String name, long acceptableWaitMs,
			int priority)
	{
		this(name, acceptableWaitMs, priority, 1);
	}

	/**
	 * @param name queue/domain name for all objects in this group
	 * @param acceptableWaitMs above which the response is rated
	 * INCREDIBLY poor
	 * @param priority to run at
	 * @param defaultthreads to default to, but can be overridden
	 * by a property of the name: queue&lt;last part of name&gt;.threads
	 */
	public QueuedJobThreadPool(String name, long acceptableWaitMs,
			int priority, int defaultthreads)
	{
		this.name = name;
		this.acceptableWait = acceptableWaitMs;
		this.queue = new LinkedList();
		threads = defaultthreads;
		StringBuffer sb = new StringBuffer(name);
		// The configured name keeps its leading dot, so "a.b.Mail" reads property
		// queue.Mail.threads. A name with no dot gives queue<name>.threads.
		int pos = sb.lastIndexOf(".");
		String lastbit;
		if (pos != -1)
			lastbit = sb.substring(pos);
		else
			lastbit = sb.toString();
		
		threads = CSCMProperties.getInt("queue"+lastbit+".threads",threads);
		for (int i=0; i<threads; i++) {
			Thread task = new Thread(this);
			task.setPriority(priority);
			// Daemon threads never end on their own. The pool has no shutdown and relies on JVM
			// exit.
			task.setDaemon(true);
			task.setName(name+"-"+i);
			task.start();
		}
	}
	
	public QueuedJobThreadPool(String name, long acceptableWaitMs)
	{
		this(name, acceptableWaitMs, 5, 1);
	}

	public int getJobsOnQueue()
	{
		int temp;
		synchronized (queue)
		{
			temp = this.jobcount;
		}
		return temp;
	}

	public void clearCounts()
	{
		longestWait = 0;
		longestRun = 0;
	}

	public long getLongestRun()
	{
		return longestRun;
	}
	/**
	 * queue a new job on the queue and wake a waiting executor thread.
	 */
	public void spawn(String jobtype, Runnable r)
	{
		TimedRunnable timedr = new TimedRunnable(jobtype, r);
		synchronized (queue)
		{
			// jobcount rises when a job is queued and falls in reportStopping, so it counts queued
			// plus running jobs. A job that throws never reaches reportStopping and stays counted.
			jobcount++;
			queue.add(timedr);
			// notify wakes one waiting worker, which fits because exactly one job was added.
			queue.notify();
		}
	}

	protected void reportStarting(long startedat, long queuedAt)
	{
		long wait = startedat-queuedAt;
		if (wait>longestWait) {
			log.info("Longest wait on "+this.name+" occurred, of "+Long.toString(wait)+"ms");
			longestWait = wait;
		}
		if (wait>acceptableWait) {
			log.warn("alarms.queue.tooslow" + this.name
					+" took "+wait+"ms");
		}
	}

	protected void reportStopping(long startedat, String jobtype)
	{
		durn = System.currentTimeMillis()-startedat;
		if (durn>longestRun) {
			log.info("Longest run on "+this.name+" occurred, of "+Long.toString(durn)
					+"ms. Type="+jobtype);
			longestRun = durn;
		}
		
		// Allowed run time is a tenth of the acceptable wait times the thread count; for example
		// 1000 ms with 2 threads allows 200 ms.
		if (durn > acceptableWait*threads/10)
			// sensibly could have more than one thread running at
			// any one time for this queue
			log.warn("alarms.queue.slowjob "+this.name+" Type="+jobtype
					+" took "+durn+"ms");
		synchronized (queue)
		{
			jobcount--;
		}
	}

	public void run()
	{
		TimedRunnable target = null;
		while (true) {
			// Pausing is checked only between jobs; a worker already waiting on an empty queue
			// takes the next job even if paused in the meantime.
			if (this.paused){
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ignored) {}
			} else {
				synchronized (queue)
				{
					while (queue.isEmpty())
					{
						try
						{
							queue.wait();
						}
						catch (InterruptedException ignored)
						{}
					}

					target = (TimedRunnable) queue.remove(0);
				}
				try
				{
					target.run();
				}
				catch (Exception e)
				{
					log.error("Unhandled exception occurred in job on queue "+ name+" of type "+target.jobtype+": "+e.getMessage(), e);
				}
			}
		}
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		if (paused != this.paused){
			this.paused = paused;
		}
	}

	protected class TimedRunnable implements Runnable
	{
		private String jobtype;
		private Runnable r;
		private long queuedms;
		private long startms;

		public TimedRunnable(String jobtype, Runnable r)
		{
			this.jobtype = jobtype;
			queuedms = System.currentTimeMillis();
			this.r = r;
		}

		public void run()
		{
			startms = System.currentTimeMillis();
			reportStarting(startms, queuedms);
			r.run();
			reportStopping(startms, jobtype);
		}
		
		public long getQueuedms() {
			return queuedms;
		}
		
		public String getJobtype() {
			return jobtype;
		}
	}
}
