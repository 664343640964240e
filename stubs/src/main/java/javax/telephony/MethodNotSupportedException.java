// Stands in for the JTAPI 1.4 exception javax.telephony.MethodNotSupportedException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class MethodNotSupportedException extends Exception {
	public MethodNotSupportedException() {
	}

	public MethodNotSupportedException(String s) {
		super(s);
	}
}
