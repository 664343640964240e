// Stands in for the TSAPI JTAPI implementation's class com.avaya.jtapi.tsapi.OriginalCallInfo, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.Address;

public abstract class OriginalCallInfo {
	public abstract Address getCalledDevice();
}
