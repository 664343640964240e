// Stands in for the JTAPI 1.4 exception javax.telephony.ProviderUnavailableException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class ProviderUnavailableException extends RuntimeException {
	public ProviderUnavailableException(String s) {
		super(s);
	}
}
