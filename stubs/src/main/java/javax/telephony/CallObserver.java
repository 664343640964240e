// Stands in for the JTAPI 1.4 interface javax.telephony.CallObserver, which no registry serves: only what this project calls or implements.
package javax.telephony;

import javax.telephony.events.CallEv;

public interface CallObserver {
	void callChangedEvent(CallEv[] eventList);
}
