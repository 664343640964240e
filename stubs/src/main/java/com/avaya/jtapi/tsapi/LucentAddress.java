// Stands in for the TSAPI JTAPI implementation's interface com.avaya.jtapi.tsapi.LucentAddress, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.Address;

public interface LucentAddress extends Address {
	String getDirectoryName();
}
