// Stands in for the JTAPI 1.4 interface javax.telephony.ProviderObserver, which no registry serves: only what this project calls or implements.
package javax.telephony;

import javax.telephony.events.ProvEv;

public interface ProviderObserver {
	void providerChangedEvent(ProvEv[] eventList);
}
