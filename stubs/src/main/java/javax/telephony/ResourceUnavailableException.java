// Stands in for the JTAPI 1.4 exception javax.telephony.ResourceUnavailableException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class ResourceUnavailableException extends Exception {
	public ResourceUnavailableException(String s) {
		super(s);
	}
}
