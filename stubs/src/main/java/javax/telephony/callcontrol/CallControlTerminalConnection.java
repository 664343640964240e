// Stands in for the JTAPI 1.4 interface javax.telephony.callcontrol.CallControlTerminalConnection, which no registry serves: only what this project calls or implements.
package javax.telephony.callcontrol;

import javax.telephony.TerminalConnection;

public interface CallControlTerminalConnection extends TerminalConnection {
	int TALKING = 98;

	int getCallControlState();
}
