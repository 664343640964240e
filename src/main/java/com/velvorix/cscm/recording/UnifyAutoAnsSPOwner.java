package com.velvorix.cscm.recording;

/**
 * Implements auto answer mode for registered phones.
 */
public class UnifyAutoAnsSPOwner extends AutoAnswerRecSPOwner {

	@Override
	public void onRegistered(){
		// Clears any monitored station before registering, since auto answer mode watches no
		// particular station.
		softphone.setTargetStation(-1, null);
		super.onRegistered();
	}
	
	
	@Override
	public void goSetup() {
		// There is no setup needed for auto answer mode
	}
	
	@Override
	protected boolean isOCPOnByDefault(){
		return false;
	}
	
	@Override
	protected boolean isFallbackOnByDefault(){
		return true;
	}
}
