package com.velvorix.cscm.test;

/**
 * Test the Witness's ability to hangup.
 */
public class HangupTestCase extends SoSetupTestCase
{
	public void run()
	{
		sp.goIdle();
		// now need to wait for disconnected
		if (waitfor(sp,2,timeout)!=-1)
			pass();
	}
}
