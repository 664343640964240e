package com.velvorix.cscm.test;

import com.velvorix.cscm.recording.QualityRecSPOwner;

/**
 * Used to test Witnesses playing calls in and setting the target number.
 */
public class SoSetupTestCase extends TestCase
{
	/**
	 * Held as a string but follow() parses it as an int, so it must be numeric for a following
	 * case.
	 */
	private String target; // number of target

	public void setTarget(String s)
	{
		target=s;
	}

	public String getTarget()
	{
		return target;
	}
	
	public void run()
	{
		QualityRecSPOwner so=(QualityRecSPOwner)sp.getOwner();
	
		sp.goIdle();
		// now need to wait until ready
		so.setTarget(target);
		// Passes only if the phone reaches state 4 after the target is set.
		if (waitfor(sp,4,timeout)!=-1)
			pass();		
	}
	
	/**
	 * Follow from the specified test case that has just finished, setting this
	 * target to the other's target plus the distance.
	 * @param other TestCase to follow from (usually the last one)
	 * @param distance the distance between each phone's target
	 */
	public void follow(TestCase other, int distance)
	{
		// The other case must be a SoSetupTestCase with a numeric target, or this throws.
		SoSetupTestCase otherso=(SoSetupTestCase)other;
		int inttarget=Integer.parseInt(otherso.getTarget());
		// For example, a target of "1000" with distance 5 gives "1005".
		target=Integer.toString(inttarget+distance);
		// the copy waits as long as the case it follows
		timeout=otherso.timeout;
	}
}
