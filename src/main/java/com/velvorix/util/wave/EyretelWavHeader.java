package com.velvorix.util.wave;

/**
 * Header of G.726 audio at 16 kbit/s: tag 100, 2 bits a sample, 2000 bytes a second.
 */
public class EyretelWavHeader extends WavHeader {

	public EyretelWavHeader(int variant, int dataLen) {
		// Block align is 1, and the variant goes into the format chunk's extra field.
		super((short) 100, 2000, 1, 2, variant, dataLen);
	}
}
