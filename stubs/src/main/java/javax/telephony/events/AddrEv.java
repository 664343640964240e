// Stands in for the JTAPI 1.4 interface javax.telephony.events.AddrEv, which no registry serves: only what this project calls or implements.
package javax.telephony.events;

import javax.telephony.Address;

public interface AddrEv extends Ev {
	Address getAddress();
}
