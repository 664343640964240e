package com.velvorix.testing;

import com.velvorix.cscm.rtp.RTPAudioFile;
import com.velvorix.g726jni.G726jniCodec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/**
 * The audio of a recorded call (any codec the program replays, decoded as the replay does) or
 * of a switch stand-in capture (16-bit PCM), and the share of its power in a tone.
 */
public class Audio
{
	public static double[] samples(File wav) throws Exception
	{
		byte[] all = Files.readAllBytes(wav.toPath());
		double[] x;
		// Byte 20 of a WAV header is the audio format; 1 is PCM, read as 16-bit little-endian
		// after the 44-byte header.
		if (all[20] == 1) {
			// Two bytes for each sample: a 44,044-byte file gives 22,000 samples.
			x = new double[(all.length - 44) / 2];
			for (int i = 0; i < x.length; i++)
				x[i] = (short) ((all[44 + 2 * i] & 0xff) | (all[45 + 2 * i] << 8));
		} else {
			// Any other format goes through the replay's reader, one byte per sample, each turned
			// to linear.
			RTPAudioFile rf = new RTPAudioFile(new FileInputStream(wav), "g711U");
			byte[] u = new byte[(int) rf.getLength()];
			rf.getSamples(0, u, 0, u.length);
			x = new double[u.length];
			for (int i = 0; i < x.length; i++)
				x[i] = G726jniCodec.toLinear(1, u[i]);
		}
		return x;
	}

	/** the share (0 to 1) of the power of samples from..to (8000 a second) at hz */
	public static double share(double[] x, int from, int to, int hz)
	{
		to = Math.min(to, x.length);
		double re = 0, im = 0, total = 0;
		for (int i = from; i < to; i++) {
			re += x[i] * Math.cos(2 * Math.PI * hz * i / 8000);
			im += x[i] * Math.sin(2 * Math.PI * hz * i / 8000);
			total += x[i] * x[i];
		}
		// One DFT bin against the total power: a pure tone at hz gives about 1, and silence gives
		// 0 rather than a division by zero.
		return total == 0 ? 0 : 2 * (re * re + im * im) / (to - from) / total;
	}

	/** whether some quarter second of the samples is mostly the tone */
	public static boolean heard(double[] x, int hz)
	{
		// Windows of 2000 samples (a quarter second) at steps of 500 (1/16 s); fewer than 2000
		// samples gives false.
		for (int i = 0; i + 2000 <= x.length; i += 500)
			if (share(x, i, i + 2000, hz) > 0.5)
				return true;
		return false;
	}

	public static double share(File wav, int hz) throws Exception
	{
		double[] x = samples(wav);
		return share(x, 0, x.length, hz);
	}
}
