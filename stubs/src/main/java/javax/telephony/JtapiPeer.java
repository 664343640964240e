// Stands in for the JTAPI 1.4 interface javax.telephony.JtapiPeer, which no registry serves: only what this project calls or implements.
package javax.telephony;

public interface JtapiPeer {
	String[] getServices();

	Provider getProvider(String providerString);
}
