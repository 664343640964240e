// Stands in for the JTAPI 1.4 interface javax.telephony.Call, which no registry serves: only what this project calls or implements.
package javax.telephony;

public interface Call {
	Connection[] getConnections();

	CallObserver[] getObservers();

	void addObserver(CallObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

	void removeObserver(CallObserver observer);
}
