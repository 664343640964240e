package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.cscm.servlets.TestServlet;

import org.apache.log4j.Logger;

/**
 * Individual test cases.
 */
public abstract class TestCase implements Runnable
{
	/**
	 * Set with setSp before run; run casts its owner to a concrete owner type.
	 */
	protected SoftPhone sp;
	/**
	 * Index into TestServlet.testqueue that pass() reports to.
	 */
	protected int queue;
	/**
	 * In seconds; waitfor converts it to milliseconds.
	 */
	protected double timeout;

	private Logger log=Logger.getLogger(TestCase.class);

	public void setQueue(int q)
	{
		queue=q;
	}

	public void setSp(SoftPhone sp)
	{
		this.sp=sp;
	}

	public void setTimeout(double t)
	{
		timeout=t;
	}

	protected void pass()
	{
		// The queue index must be within the bounds of testqueue.
		TestServlet.testqueue[queue].passed();
	}
	
	public abstract void run();
	public abstract void follow(TestCase tc, int offset);

	/**
	 * Wait a maximum of timeout seconds for a phone to go into a specified state.
	 * @return time spent waiting in milliseconds or -1 if timed out.
	 */
	protected long waitfor(SoftPhone sp, int state, double timeout)
	{
		long started=System.currentTimeMillis();
		// For example, a timeout of 2.5 gives a deadline 2500 ms ahead.
		long timeoutat=System.currentTimeMillis()+(long)(timeout*1000);
		while (sp.getState()!=state)
		{
			// Polls every 100 ms, so a state change can be seen up to that much late.
			try { Thread.sleep(100); } catch (InterruptedException e) {};
			if (System.currentTimeMillis()>timeoutat)
			{
				log.error("Timed out in state "+sp.getLocalizedState(null));
				return -1;
			}
		}
		// Returns 0 if the phone is already in the state.
		return System.currentTimeMillis()-started;
	}
}
