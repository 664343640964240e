// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiMethodNotSupportedException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.MethodNotSupportedException;

public class TsapiMethodNotSupportedException extends MethodNotSupportedException {
	public TsapiMethodNotSupportedException(String s) {
		super(s);
	}
}
