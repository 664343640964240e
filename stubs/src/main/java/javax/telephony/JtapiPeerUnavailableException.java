// Stands in for the JTAPI 1.4 exception javax.telephony.JtapiPeerUnavailableException, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class JtapiPeerUnavailableException extends Exception {
	public JtapiPeerUnavailableException(String s) {
		super(s);
	}
}
