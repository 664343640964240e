// Stands in for the JTAPI 1.4 class javax.telephony.JtapiPeerFactory, which no registry serves: only what this project calls or implements.
package javax.telephony;

public class JtapiPeerFactory {
	/**
	 * Loads and instantiates the named peer class; any failure to do so means the peer is unavailable.
	 */
	public static JtapiPeer getJtapiPeer(String jtapiPeerName) throws JtapiPeerUnavailableException {
		try {
			// A null name fails here as unavailable, unlike JTAPI's factory, which loads its
			// default peer.
			return (JtapiPeer) Class.forName(jtapiPeerName).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			throw new JtapiPeerUnavailableException("JtapiPeer " + jtapiPeerName + " unavailable: " + e);
		}
	}
}
