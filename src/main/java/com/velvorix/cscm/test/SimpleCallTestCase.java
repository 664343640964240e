/*
 * The replay owner dials the target; on reaching state 4 the phone plays a wav file from the
 * witness home, idles, and passes once state 2 follows.
 */
package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.ReplaySPOwner;
import com.velvorix.cscm.service.CSCMProperties;

import java.io.File;

public class SimpleCallTestCase extends SoSetupTestCase
{
	public void run()
	{
		// phone is owned by the replay owner
		ReplaySPOwner tso=(ReplaySPOwner)sp.getOwner();

		sp.goIdle();
		// call target
		tso.call(getTarget());
		
		if (waitfor(sp,4,timeout)!=-1)
		{
			// play sound in file
			File wavdir=new File(CSCMProperties.getWitnessHome(),"wav"); 
			File f=new File(wavdir,"help_custom.wav");
			sp.playFile(f);
			// Ten-second pause leaves the file time to play before idling.
			try { Thread.sleep(10000); } catch (InterruptedException ie) {};
			sp.goIdle();
			
			if (waitfor(sp,2,timeout)!=-1)
				pass();
			try { Thread.sleep(500); } catch (InterruptedException ie) {};
		}
	}
}
