// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiInvalidPartyException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.InvalidPartyException;

public class TsapiInvalidPartyException extends InvalidPartyException {
	public TsapiInvalidPartyException(String s) {
		super(s);
	}
}
