// Stands in for the JTAPI 1.4 interface javax.telephony.events.CallEv, which no registry serves: only what this project calls or implements.
package javax.telephony.events;

import javax.telephony.Call;

public interface CallEv extends Ev {
	Call getCall();
}
