// Stands in for the JTAPI 1.4 exception javax.telephony.InvalidStateException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class InvalidStateException extends Exception {
	public InvalidStateException(String s) {
		super(s);
	}
}
