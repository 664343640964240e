// Stands in for the JTAPI 1.4 interface javax.telephony.callcenter.Agent, which no registry serves: only what this project calls or implements.
package javax.telephony.callcenter;

import javax.telephony.Terminal;

public interface Agent {
	String getAgentID();

	Terminal getAgentTerminal();
}
