/*
 * Starts a quality recording toward the target and passes if the phone reaches state 4 before the
 * timeout.
 */
package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.QualityRecSPOwner;

public class SoConnectedTestCase extends SoSetupTestCase
{
	public void run()
	{
		QualityRecSPOwner so=(QualityRecSPOwner)sp.getOwner();
	
		sp.goIdle();
		// now need to wait until ready
		so.setTarget(getTarget());
		so.startRecording(null);
		if (waitfor(sp,4,timeout)!=-1)
			pass();
	}
}
