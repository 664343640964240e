// Stand-in for the outside secure-file library's SecureInputStream (no registry serves it). The
// key manager stand-in never comes up, so no file is ever written encrypted: every stream is
// passed through unchanged, and its plain length is the length given.
package com.verint.sfi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SecureInputStream extends FilterInputStream {
	public SecureInputStream(InputStream in) throws IOException {
		super(in);
	}

	/** The plain length of a stream of rawLength bytes. */
	public int getLength(int rawLength) {
		return rawLength;
	}
}
