// Stands in for the TSAPI JTAPI implementation's class com.avaya.jtapi.tsapi.UserToUserInfo, which no registry serves: only what this project calls or implements.
package com.avaya.jtapi.tsapi;

public abstract class UserToUserInfo {
	public abstract boolean isAscii();

	public abstract String getString();
}
