package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.ReplaySPOwner;

public class CallTestCase extends SoSetupTestCase
{
	public void run()
	{
		// phone is owned by the replay software
		ReplaySPOwner tso=(ReplaySPOwner)sp.getOwner();
	
		// Puts the phone idle before the call is placed.
		sp.goIdle();
		// call target
		tso.call(getTarget());
		
		// Waits for phone state 4 before passing; the test only passes if that state is reached
		// within the timeout.
		if (waitfor(sp,4,timeout)!=-1)
			pass();
	}
}
