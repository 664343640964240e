/*
 * Starts a quality recording toward the target and passes only if the phone reaches state 5 within
 * the timeout, then stops the recording.
 */
package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.QualityRecSPOwner;

public class SoActiveTestCase extends SoSetupTestCase
{
	public void run()
	{
		QualityRecSPOwner so=(QualityRecSPOwner)sp.getOwner();
	
		sp.goIdle();
		// now need to wait until ready
		so.setTarget(getTarget());
		so.startRecording(null);
		if (waitfor(sp,5,timeout)!=-1)
		{
			pass();
			so.stopRecording();
			try { Thread.sleep(1000); } catch (InterruptedException ie) {};
		}
	}
}
