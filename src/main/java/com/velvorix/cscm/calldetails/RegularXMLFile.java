/*
 * Writes the given XML bytes to a file fixed at construction, replacing what it held before.
 */
package com.velvorix.cscm.calldetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the XML as a plain file.
 */
public class RegularXMLFile extends XMLFileAdapter {

	private File f;

	public RegularXMLFile(File f) throws IOException {
		this.f = f;
	}

	public void writeXML(byte[] contents) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(contents);
		} finally {
			// Closed even when the write fails.
			fos.close();
		}
	}

}
