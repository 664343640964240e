// Stands in for the JTAPI 1.4 interface javax.telephony.Connection, which no registry serves: only what this project calls or implements.
package javax.telephony;

public interface Connection {
	int ALERTING = 50;
	int CONNECTED = 51;
	int UNKNOWN = 54;

	int getState();

	Call getCall();

	Address getAddress();

	TerminalConnection[] getTerminalConnections();
}
