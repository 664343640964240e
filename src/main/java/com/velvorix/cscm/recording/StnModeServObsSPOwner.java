package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Audit;
import com.velvorix.cscm.admin.SettingString;
import com.velvorix.cscm.calldetails.Recording;
import com.velvorix.cscm.calldetails.UCID;
import com.velvorix.cscm.engine.DeleterThread;

import org.apache.log4j.Logger;

/**
 * This class implements station based service observing and bulk recording.
 * A user command heard on a call marks that call: in bulk recording mode the
 * marked call is deleted, otherwise it is retained.
 */

public class StnModeServObsSPOwner extends UnifyServObsSPOwner {

	/**
	 * Ring of the last 15 marked call ids; once full, the oldest mark is overwritten, so a call
	 * marked 15 marks ago no longer counts as heard.
	 */
	private long[] markedCalls = new long[15];
	private int markedCallIndex = 0;
	
	private static Logger log = Logger.getLogger(StnModeServObsSPOwner.class);
	
	@Override
	public void onDigitsDetected(String digits) {
		log.debug("onDigitsDetected = "+digits);
		// Read before the command is recorded, so a beep starts only on the change from not
		// beeping to beeping.
		boolean wasBeeping = isMeantToBeep(null); 
		String userCommand = getUserCommand();
		log.debug("user command="+userCommand);
		// The command may sit anywhere in the collected digits, so earlier stray digits do not
		// stop it matching.
		if (userCommand!=null && digits.lastIndexOf(userCommand)>=0){
			log.debug("Received user command :"+userCommand);
			// Digits are wiped once the command matches, so the same digits cannot mark the call
			// again on the next detection.
			softphone.wipeDigits();
			Recording rec = ((RecordingSPOwner)softphone.getOwner()).getRecording();
			if (rec!=null){
				UCID ucid = rec.getUniversalcallid();
				if (ucid!=null){
					markedCalls[markedCallIndex++] = ucid.longValue();
					// Wraps after the write, so the index is always a valid slot for the next
					// mark.
					if (markedCallIndex>=markedCalls.length) markedCallIndex=0;
					if (isMeantToBeep(ucid) && !wasBeeping)  // we were not meant to be beeping but now we are!
						startBeep();
					// In bulk mode a marked call is deleted at once; otherwise it is retained, but
					// only when deletion is delayed.
					if (isStnBulk()){
						String owner = rec.getFirstOwner();
						Audit.logCallDeletion(owner, ucid.longValue());
						DeleterThread.getInstance().addImmediate(owner, ucid.longValue());
					}
					else
						if (DeleterThread.isDeleteDelayed())
							DeleterThread.getInstance().retainCall(softphone.getDialTargetStation(), ucid.longValue());
				}
			}
		}
	}
	
	@Override
	public boolean isRecordingWanted(Recording rec) {
		if (isStnBulk()){
			// In bulk mode a marked call is not wanted, even when the base class would keep it.
			return !usercommandheard(rec) && super.isRecordingWanted(rec);
		}
		else {
			if (usercommandheard(rec))
				return true;
			// Unmarked calls are kept only when deletion is delayed, and are queued to be deleted
			// when they end unless marked before then.
			if (DeleterThread.isDeleteDelayed()) {
				// delete the diverted call when it finally terminates
				DeleterThread.getInstance().
					addDelayed(softphone.getDialTargetStation(), rec.getInum(), rec.getUniversalcallid()); 
				return true;
			}
			else
				return false;
		}
	}
	
	private boolean usercommandheard(Recording rec){
		return usercommandheard(rec.getUniversalcallid());
	}
	
	public String getUserCommand(){
		SettingString setting = (SettingString)getPortmode().getSettings().get(".usercommand");
		if (setting!=null){
			// An all-blank setting counts as no command, so blank digit strings never match.
			String cmd = setting.getRawValue().trim();
			return ((cmd==null || cmd.length()==0) ? null : cmd);
		}
		else
			return null;
	}

	private boolean isStnBulk(){
		return getPortmode().getKey().equalsIgnoreCase("stnbulk");
	}
	
	/**
	 * Check the fallback flag - fallback to personal mailbox
	 */
	@Override
	protected boolean isFallbackOnByDefault(){
		return true;
	}
	
	@Override
	/**
	 * When we receive call details we check whether we should be beeping.
	 */
	protected void onInfoUpdated(Recording rec){
		checkBeep(rec.getUniversalcallid());
		super.onInfoUpdated(rec);
	}
	
	@Override
	public boolean isMeantToBeep(UCID ucid){
		String beepmode = getPortmode().getBeepMode();
		if (beepmode.equalsIgnoreCase("true"))
			return true;
		else if (beepmode.equalsIgnoreCase("false"))
			return false;
		else
			return usercommandheard(ucid);
	}
	
	public boolean usercommandheard(UCID ucid){
		if (ucid!=null){
			// A null id is never heard; unused slots hold 0, so an id of 0 would match them.
			for (long markedCall : markedCalls){
				if (markedCall==ucid.longValue())
					return true;
			}
		}
		return false;		
	}
}
