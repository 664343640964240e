// Stands in for the JTAPI 1.4 interface javax.telephony.capabilities.AddressCapabilities, which no registry serves: only what this project calls or implements.
package javax.telephony.capabilities;

public interface AddressCapabilities {
}
