/*
 * Gives a Station every device-listener callback shown here with an empty body, so a subclass can
 * override only the events it cares about and silently ignore the rest. The constructor does
 * nothing but pass the line extension and station range up to Station.
 */
package com.velvorix.cscm.recording;

import com.velvorix.cscm.admin.Station;
import com.velvorix.cscm.admin.StnRange;
import com.velvorix.dmcc.DeviceListener;
import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.EsigEvent;
import com.velvorix.dmcc.messages.HookswitchEvent;
import com.velvorix.dmcc.messages.IncomingMessage;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;
import com.velvorix.dmcc.messages.RingerStatusEvent;
import com.velvorix.dmcc.messages.TerminalUnregisteredEvent;

public class SoftPhoneAdapter extends Station implements DeviceListener {

	public SoftPhoneAdapter(long lineExt, StnRange stnrange) {
		super(lineExt, stnrange);
	}

	/**
	 * Raw incoming messages are dropped here; a subclass must override this to see them.
	 */
	public void eventReceived(IncomingMessage msg) {
	}

	public void mediaStarted(MediaStartEvent e) {	
	}

	public void mediaStopped(MediaStopEvent e) {	
	}

	public void displayUpdated(DisplayUpdatedEvent event) {		
	}

	public void hookswitchChanged(HookswitchEvent event) {		
	}

	public void lampUpdated(LampModeEvent event) {		
	}

	public void ringerStatusUpdated(RingerStatusEvent event) {		
	}

	/**
	 * Unregistration is ignored too, so a subclass that tracks registration has to override this
	 * to notice it.
	 */
	public void terminalUnregistered(TerminalUnregisteredEvent terminalUnregisteredEvent) {		
	}

	public void esigReceived(EsigEvent event) {		
	}

}
