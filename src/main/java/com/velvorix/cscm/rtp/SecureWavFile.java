/*
 * Sends the wav header and audio data to a secure file writer, the header as its first block and
 * each data write as a further block. A failure to create the writer is rethrown as an IOException
 * with the same message.
 */
package com.velvorix.cscm.rtp;

import com.velvorix.util.wave.WavHeader;
import com.verint.sfi.SFIException;
import com.verint.sfi.SecureFileWriter;

import java.io.File;
import java.io.IOException;

public class SecureWavFile extends WavFileAdapter {
	
	private SecureFileWriter sfw;
	
	public SecureWavFile(File f) throws IOException {
		super();
		try {
			sfw = new SecureFileWriter(f);
		} catch (SFIException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void writeHeader(WavHeader wh) throws IOException {
		sfw.writeFirstBlock(extractHeader(wh));
	}

	public void writeData(byte[] buffer, int offset, int length) throws IOException {
		sfw.appendBlock(buffer, length);
	}
	
}
