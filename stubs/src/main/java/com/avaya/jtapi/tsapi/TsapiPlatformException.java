// Stands in for the TSAPI JTAPI implementation's exception com.avaya.jtapi.tsapi.TsapiPlatformException, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

import javax.telephony.PlatformException;

public class TsapiPlatformException extends PlatformException {
	private final int errorType;
	private final int errorCode;

	public TsapiPlatformException(int errorType, int errorCode, String s) {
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
