// Stand-in for the outside secure-file library's SecureFileWriter (no registry serves it). It is
// used only while recordings are encrypted, which the key manager stand-in never allows; having
// no key, it writes the bytes as given. Each call opens, writes and closes the file, as its
// callers never close it.
package com.verint.sfi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SecureFileWriter {
	private final File file;

	public SecureFileWriter(File f) throws SFIException {
		file = f;
	}

	/** Writes the first block, or writes it again in place (the same length each time). */
	public void writeFirstBlock(byte[] header) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.write(header);
		} finally {
			raf.close();
		}
	}

	public void appendBlock(byte[] buf, int len) throws IOException {
		FileOutputStream out = new FileOutputStream(file, true);
		try {
			out.write(buf, 0, len);
		} finally {
			out.close();
		}
	}

	public void writeXMLFile(byte[] contents) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(contents);
		} finally {
			out.close();
		}
	}
}
