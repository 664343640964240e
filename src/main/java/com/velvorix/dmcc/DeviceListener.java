package com.velvorix.dmcc;

import com.velvorix.dmcc.messages.DisplayUpdatedEvent;
import com.velvorix.dmcc.messages.EsigEvent;
import com.velvorix.dmcc.messages.HookswitchEvent;
import com.velvorix.dmcc.messages.IncomingMessage;
import com.velvorix.dmcc.messages.LampModeEvent;
import com.velvorix.dmcc.messages.MediaStartEvent;
import com.velvorix.dmcc.messages.MediaStopEvent;
import com.velvorix.dmcc.messages.RingerStatusEvent;
import com.velvorix.dmcc.messages.TerminalUnregisteredEvent;

/**
 * Receives the events of one monitored device. Called on the session's reader thread, so an
 * implementation must not wait there for another response of the same session.
 */
public interface DeviceListener {
	/** any event that has no callback of its own */
	void eventReceived(IncomingMessage msg);

	/**
	 * Called on the reader thread; a RuntimeException thrown by any callback is logged and the
	 * session continues.
	 */
	void mediaStarted(MediaStartEvent e);

	void mediaStopped(MediaStopEvent e);

	void displayUpdated(DisplayUpdatedEvent event);

	void hookswitchChanged(HookswitchEvent event);

	void lampUpdated(LampModeEvent event);

	void ringerStatusUpdated(RingerStatusEvent event);

	/**
	 * The server ended the device's registration as a terminal.
	 */
	void terminalUnregistered(TerminalUnregisteredEvent terminalUnregisteredEvent);

	void esigReceived(EsigEvent event);
}
