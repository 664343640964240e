// Stands in for the JTAPI 1.4 interface javax.telephony.callcontrol.CallControlCallObserver, which no registry serves: only what this project calls or implements.
package javax.telephony.callcontrol;

import javax.telephony.CallObserver;

public interface CallControlCallObserver extends CallObserver {
}
