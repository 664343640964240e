// Stand-in for the outside key-manager client's RSAKeyManager (no registry serves it). Its key
// server cannot be had, so initialize always refuses, and recording encryption stays off.
package com.verint.kmc;

import com.verint.sfi.SFIException;

import java.io.File;

public class RSAKeyManager {
	private static final RSAKeyManager instance = new RSAKeyManager();

	public static void initialize(File properties, String password) throws SFIException {
		throw new SFIException("key manager not available");
	}

	public static RSAKeyManager getInstance() {
		return instance;
	}

	public boolean getServerStatus() throws SFIException {
		throw new SFIException("key manager not available");
	}

	public static void shutdown() {
	}
}
