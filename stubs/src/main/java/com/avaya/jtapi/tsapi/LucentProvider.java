// Stands in for the TSAPI JTAPI implementation's interface com.avaya.jtapi.tsapi.LucentProvider, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import java.util.Date;
import javax.telephony.Provider;

public interface LucentProvider extends Provider {
	Date getSwitchDateAndTime() throws TsapiMethodNotSupportedException;
}
