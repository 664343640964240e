// Stands in for the JTAPI 1.4 interface javax.telephony.Address, which no registry serves: only what this project calls or implements.
package javax.telephony;

public interface Address {
	String getName();

	Connection[] getConnections();

	Terminal[] getTerminals();

	void addObserver(AddressObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

	void removeObserver(AddressObserver observer);

	void addCallObserver(CallObserver observer) throws ResourceUnavailableException, MethodNotSupportedException;

	void removeCallObserver(CallObserver observer);
}
