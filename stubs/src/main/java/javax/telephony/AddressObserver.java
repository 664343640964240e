// Stands in for the JTAPI 1.4 interface javax.telephony.AddressObserver, which no registry serves: only what this project calls or implements.
package javax.telephony;

import javax.telephony.events.AddrEv;

public interface AddressObserver {
	void addressChangedEvent(AddrEv[] eventList);
}
