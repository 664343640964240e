// Stands in for the JTAPI 1.4 interface javax.telephony.callcenter.ACDManagerAddress, which no registry serves: only what this project calls or implements.
package javax.telephony.callcenter;

import javax.telephony.Address;

public interface ACDManagerAddress extends Address {
}
