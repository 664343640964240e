package com.velvorix.cscm.recording;

import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;

/**
 * base SPO for softphones that auto-answer.
 * 
 *
 */
public class AutoAnswerRecSPOwner extends RecordingSPOwner {

	/**
	 * State 3 is the ringing wait; a timeout there drops straight to idle, any other state is left
	 * to the base class.
	 */
	public void onTimeout(int state) {
		if (state == 3)
			/** this indicates that we've waited too long for ringing
			 * 
			 */
			goIdle();
		else
			super.onTimeout(state);
	}
	
	/** we assume the hair loop has connected straight through to us
	 */
	public void onMediaStarted(MediaStartEvent event) {
		super.onMediaStarted(event);
		// Connected is entered on media start rather than on answer, because the softphone answers
		// itself.
		goConnected();
	}
	
	public void onMediaStopped(MediaStopEvent event) {
		super.onMediaStopped(event);
	}
	
	public void onRinging() {
		goSetup();
		// The softphone auto-answers, so ringing moves to setup and immediately takes the phone
		// offhook.
		softphone.setOffhook();
	}
	
	/** if this is the last remaining party on our fake SS_C it likely means our hair loop has been released early. So go idle.
	 */
	public void onDropToOneOtherParty() {
		// Only an initiator-checking port mode treats the loss of the other parties as the end of
		// the call.
		if (getPortmode().isCheckingInitiator())
			goIdle();
	}
}
