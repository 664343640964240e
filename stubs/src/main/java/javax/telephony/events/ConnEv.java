// Stands in for the JTAPI 1.4 interface javax.telephony.events.ConnEv, which no registry serves: only what this project calls or implements.
package javax.telephony.events;

import javax.telephony.Connection;

public interface ConnEv extends CallEv {
	Connection getConnection();
}
