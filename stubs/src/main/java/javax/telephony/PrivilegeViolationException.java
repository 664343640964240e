// Stands in for the JTAPI 1.4 exception javax.telephony.PrivilegeViolationException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class PrivilegeViolationException extends Exception {
	public PrivilegeViolationException(String s) {
		super(s);
	}
}
