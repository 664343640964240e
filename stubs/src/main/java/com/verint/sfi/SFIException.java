// Stand-in for the outside secure-file library's SFIException (no registry serves it): its
// checked exception.
package com.verint.sfi;

public class SFIException extends Exception {
	public SFIException(String message) {
		super(message);
	}
}
