// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiResourceUnavailableException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.ResourceUnavailableException;

public class TsapiResourceUnavailableException extends ResourceUnavailableException {
	public TsapiResourceUnavailableException(String s) {
		super(s);
	}
}
