// Stands in for the JTAPI 1.4 interface javax.telephony.callcenter.events.ACDAddrLoggedOffEv, which no registry serves: only what this project calls or implements.
package javax.telephony.callcenter.events;

import javax.telephony.Terminal;
import javax.telephony.callcenter.Agent;
import javax.telephony.events.AddrEv;

public interface ACDAddrLoggedOffEv extends AddrEv {
	Agent getAgent();

	Terminal getAgentTerminal();
}
