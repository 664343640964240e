// Stands in for the JTAPI 1.4 exception javax.telephony.InvalidArgumentException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class InvalidArgumentException extends Exception {
	public InvalidArgumentException(String s) {
		super(s);
	}
}
