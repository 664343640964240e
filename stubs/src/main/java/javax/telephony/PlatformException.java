// Stands in for the JTAPI 1.4 exception javax.telephony.PlatformException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class PlatformException extends RuntimeException {
	public PlatformException(String s) {
		super(s);
	}
}
