// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiPrivilegeViolationException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.PrivilegeViolationException;

public class TsapiPrivilegeViolationException extends PrivilegeViolationException {
	public TsapiPrivilegeViolationException(String s) {
		super(s);
	}
}
