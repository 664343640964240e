/*
 * Writes the wav header at the start of a random-access file and appends audio after it. The final
 * header is rewritten at offset 0, leaving the data in place when both headers serialize to the
 * same length.
 */
package com.velvorix.cscm.rtp;

import com.velvorix.util.wave.WavHeader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RegularWavFile extends WavFileAdapter {
	
	private RandomAccessFile raf;
	
	public RegularWavFile(File file) throws IOException {
		super();
		raf = new RandomAccessFile(file, "rw");
	}
	
	public void writeHeader(WavHeader wh) throws IOException {
		raf.seek(0L);
		raf.write(extractHeader(wh));
	}

	public void writeData(byte[] buffer, int offset, int length) throws IOException {
		// Writes at the current file pointer, which the first writeHeader leaves just past the
		// header.
		raf.write(buffer, offset, length);
	}
	
	public void close() throws IOException {
		super.close();
		raf.close();
	}

}
