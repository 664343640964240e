/*
 * getAdapter chooses plain or encrypted output on each call from the system's encryption setting,
 * and callers then hand the XML bytes to writeXML.
 */
package com.velvorix.cscm.calldetails;

import com.velvorix.cscm.admin.SystemBean;

import java.io.File;
import java.io.IOException;

/**
 * Class that allows abstracting writing regular vs encrypted files.
 * 
 */
public abstract class XMLFileAdapter {
	
	public static XMLFileAdapter getAdapter(File f) throws IOException {
		if (SystemBean.getInstance().isEncrypting()) {
			return new SecureXMLFile(f);
		} else {
			return new RegularXMLFile(f);
		}
	}
	
	public abstract void writeXML(byte[] contents) throws IOException;

}
