package com.velvorix.util.wave;

/**
 * Header of G.711 audio: tag 7 for µ-law, 6 for A-law; 8000 bytes a second.
 */
public class G711WavHeader extends WavHeader {

	public G711WavHeader(short tag, int dataLen) {
		// One byte a sample at 8000 Hz gives 8000 bytes a second.
		super(tag, 8000, 1, 8, 0, dataLen);
	}
}
