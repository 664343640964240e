// Stands in for the JTAPI 1.4 interface javax.telephony.callcontrol.CallControlConnection, which no registry serves: only what this project calls or implements.
package javax.telephony.callcontrol;

import javax.telephony.Connection;

public interface CallControlConnection extends Connection {
	int INITIATED = 84;
	int ESTABLISHED = 88;
	int UNKNOWN = 91;

	int getCallControlState();
}
