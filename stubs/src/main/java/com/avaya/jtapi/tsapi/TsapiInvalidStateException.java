// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiInvalidStateException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.InvalidStateException;

public class TsapiInvalidStateException extends InvalidStateException {
	private final int errorType;
	private final int errorCode;

	public TsapiInvalidStateException(int errorType, int errorCode, String s) {
		super(s);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public int getErrorType() {
		return errorType;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
