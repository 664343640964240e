// Stands in for the TSAPI JTAPI implementation's interface com.avaya.jtapi.tsapi.LucentV5Call, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcenter.ACDAddress;

public interface LucentV5Call extends Call {
	String getUCID();

	Connection addParty(String newParty, boolean active)
			throws TsapiInvalidStateException, TsapiInvalidPartyException, TsapiMethodNotSupportedException,
			TsapiPrivilegeViolationException, TsapiResourceUnavailableException;

	ACDAddress getDeliveringACDAddress();

	Address getLastRedirectedAddress();

	Address getCalledAddress();

	UserToUserInfo getUserToUserInfo();

	OriginalCallInfo getOriginalCallInfo();
}
