// Stands in for the JTAPI 1.4 exception javax.telephony.InvalidPartyException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class InvalidPartyException extends Exception {
	public InvalidPartyException(String s) {
		super(s);
	}
}
