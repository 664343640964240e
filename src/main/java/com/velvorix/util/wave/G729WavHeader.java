package com.velvorix.util.wave;

/**
 * Header of G.729A audio: tag 131, 10-byte frames, 1000 bytes a second.
 */
public class G729WavHeader extends WavHeader {

	public G729WavHeader(int dataLen) {
		// 1000 bytes a second in 10-byte frames is 100 frames a second, or 80 samples a frame at
		// 8000 Hz.
		super((short) 131, 1000, 10, 1, 0, dataLen);
	}
}
