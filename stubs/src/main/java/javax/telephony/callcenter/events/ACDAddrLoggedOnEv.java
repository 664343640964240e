// Stands in for the JTAPI 1.4 interface javax.telephony.callcenter.events.ACDAddrLoggedOnEv, which no registry serves: only what this project calls or implements.
package javax.telephony.callcenter.events;

import javax.telephony.Address;
import javax.telephony.Terminal;
import javax.telephony.callcenter.Agent;
import javax.telephony.events.AddrEv;

public interface ACDAddrLoggedOnEv extends AddrEv {
	Agent getAgent();

	Address getAgentAddress();

	Terminal getAgentTerminal();
}
