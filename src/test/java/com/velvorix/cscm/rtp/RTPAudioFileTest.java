package com.velvorix.cscm.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.velvorix.cscm.engine.NGAFileSystem;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.testing.RunningApp;
import com.velvorix.util.wave.G711WavHeader;
import com.velvorix.util.wave.G729WavHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Replay of compressed recordings as µ-law: G.726 written by the recording path, and G.729A.
 */
public class RTPAudioFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the replay's temporary files go to the home's tmp folder */
	@Before
	public void setUp() throws Exception {
		RunningApp.start();
	}

	/** Two tones at 8 kHz, 16-bit linear. */
	private static short[] speech(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (6000 * Math.sin(i * 0.35) + 3000 * Math.sin(i * 0.9 + 1));
		return s;
	}

	/** Signal to noise ratio in dB of the µ-law replay against the original, shifted by lag. */
	private static double snr(short[] orig, byte[] ulaw, int lag) throws Exception {
		double sig = 0, err = 0;
		for (int i = 800; i < ulaw.length - lag; i++) {
			double e = G726jniCodec.toLinear(1, ulaw[i + lag]) - orig[i];
			sig += (double) orig[i] * orig[i];
			err += e * e;
		}
		return 10 * Math.log10(sig / err);
	}

	private static byte[] replay(File wav, int length) throws Exception {
		RTPAudioFile rf = new RTPAudioFile(new FileInputStream(wav), "g711U");
		assertEquals(length, rf.getLength());
		byte[] out = new byte[length];
		assertEquals(length, rf.getSamples(0, out, 0, length));
		return out;
	}

	@Test
	public void g726RecordingReplaysAsUlaw() throws Exception {
		short[] pcm = speech(16003);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		new G711WavHeader((short) 7, pcm.length).write(wav);
		for (short s : pcm)
			wav.write(G726jniCodec.fromLinear(1, s));
		File orig = tmp.newFile("in.wav");
		NGAFileSystem ngafs = new NGAFileSystem(tmp.newFolder("calls"));
		long inum = 400506123456789L;
		ngafs.createLeafDir(inum);
		assertTrue(ngafs.copyWavFile(new ByteArrayInputStream(wav.toByteArray()), orig, inum, new Date()));

		byte[] out = replay(ngafs.makeFile(inum, ".wav"), 16000);
		assertTrue(snr(pcm, out, 0) > 12);
	}

	/** The bcg729 encoder, used to make the G.729A input. */
	public interface Bcg729Encoder extends Library {
		Pointer initBcg729EncoderChannel(byte enableVAD);

		void bcg729Encoder(Pointer context, short[] inputFrame, byte[] bitStream, byte[] bitStreamLength);
	}

	@Test
	public void g729RecordingReplaysAsUlaw() throws Exception {
		short[] pcm = speech(8000);
		Bcg729Encoder enc = Native.load("bcg729", Bcg729Encoder.class);
		Pointer ctx = enc.initBcg729EncoderChannel((byte) 0);
		File wav = tmp.newFile("in729.wav");
		FileOutputStream os = new FileOutputStream(wav);
		new G729WavHeader(1000).write(os);
		short[] in = new short[80];
		byte[] frame = new byte[10];
		for (int f = 0; f < 100; f++) {
			System.arraycopy(pcm, f * 80, in, 0, 80);
			enc.bcg729Encoder(ctx, in, frame, new byte[1]);
			os.write(frame);
		}
		os.close();

		byte[] out = replay(wav, 8000);
		double best = -100;
		for (int lag = 0; lag < 200; lag++)
			best = Math.max(best, snr(pcm, out, lag));
		assertTrue("snr " + best, best > 10);
	}
}
