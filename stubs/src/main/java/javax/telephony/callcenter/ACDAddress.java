// Stands in for the JTAPI 1.4 interface javax.telephony.callcenter.ACDAddress, which no registry serves: only what this project calls or implements.
package javax.telephony.callcenter;

import javax.telephony.Address;
import javax.telephony.MethodNotSupportedException;

public interface ACDAddress extends Address {
	Agent[] getLoggedOnAgents() throws MethodNotSupportedException;
}
