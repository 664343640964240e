// Stands in for the JTAPI 1.4 interface javax.telephony.TerminalConnection, which no registry serves: only what this project calls or implements.
package javax.telephony;

public interface TerminalConnection {
	int ACTIVE = 65;

	int getState();
}
