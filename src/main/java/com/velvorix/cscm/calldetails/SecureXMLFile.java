/*
 * Writes XML through a SecureFileWriter bound to one file, rethrowing the writer's creation error
 * as an IOException with the same message.
 */
package com.velvorix.cscm.calldetails;

import com.verint.sfi.SFIException;
import com.verint.sfi.SecureFileWriter;

import java.io.File;
import java.io.IOException;

public class SecureXMLFile extends XMLFileAdapter {
	
	private SecureFileWriter sfw;
	
	public SecureXMLFile(File f) throws IOException {
		try {
			sfw = new SecureFileWriter(f);
		} catch (SFIException sfie) {
			throw new IOException(sfie.getMessage());
		}
	}
	
	public void writeXML(byte[] contents) throws IOException {
		sfw.writeXMLFile(contents);
	}

}
