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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Replay of compressed recordings as µ-law: G.726 written by the recording path, and G.729A; and
 * the place the recording path gives each received packet.
 */
public class RTPAudioFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the replay's temporary files go to the home's tmp folder */
	@Before
	public void setUp() throws Exception {
		// The replay writes its temporary files under the running app's home.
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
		// Skips the first 800 samples (100 ms at 8 kHz). The replay is compared lag samples later
		// than the original.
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
		// 16003 samples are written, but the replay is expected to be 16000 long.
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
		// 100 frames of 10 bytes make 1000 data bytes. Each frame holds 80 samples, so there are
		// 8000 samples in all.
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
		// The codec delays its output, so the best SNR over lags 0 to 199 is taken.
		for (int lag = 0; lag < 200; lag++)
			best = Math.max(best, snr(pcm, out, lag));
		assertTrue("snr " + best, best > 10);
	}

	/**
	 * Lost and late packets leave the others in place: one lost from a G.729A call, whose reorder
	 * buffers hold 3000 packets; and from a µ-law call one late, then more than two buffers' worth
	 * lost.
	 */
	@Test
	public void lostPacketsLeaveTheOthersInPlace() throws Exception {
		record("g729A", 2900, seq -> seq == 7, 100, 6, 8, 100, 2500, 2900);
		// Packets 301 to 1199 are lost, 899 in a row, and packet 297 arrives late.
		record("g711U", 1300, seq -> seq > 300 && seq < 1200, 297, 297, 300, 1200, 1300);
	}

	/**
	 * Records packets 0 to last but the lost ones, each marked, the late one three packets after
	 * its place, and checks the marked places.
	 */
	private void record(String codec, int last, IntPredicate lost, int late, int... checked) throws Exception {
		RTPPacket p = RTPPacket.getByCodec(codec, 20, null);
		RTPPacketSequencer ps = new RTPPacketSequencer(p.getPayloadType(), false);
		File wav = tmp.newFile(codec + ".wav");
		ps.setRaf(WavFileAdapter.getAdapter(wav), "127.0.0.1:40000", 400506123456790L);
		int pls = p.getPayloadsize();
		for (int seq = 0; seq <= last; seq++) {
			if (seq != late && !lost.test(seq))
				send(ps, p, seq);
			// The late packet is sent once packet late + 3 has gone.
			if (seq == late + 3)
				send(ps, p, late);
		}
		ps.closeFile(new Date());

		byte[] data = Files.readAllBytes(wav.toPath());
		// Every sequence number from 0 to last keeps a payload-sized slot, so lost packets do not
		// shift the others. The WAV header is 122 bytes.
		int header = data.length - (last + 1) * pls;
		assertEquals(122, header);
		for (int seq : checked)
			assertEquals(codec + " packet " + seq, mark(seq), data[header + seq * pls + pls - 1]);
	}

	private static void send(RTPPacketSequencer ps, RTPPacket p, int seq) throws Exception {
		p.setSeq((short) seq);
		Arrays.fill(p.buffer.array(), RTPPacket.HEADER_SIZE, p.buffer.capacity(), mark(seq));
		ps.handlePacket(p);
	}

	private static byte mark(int seq) {
		// Marks run from 1 to 97 and are never 0.
		return (byte) (1 + seq % 97);
	}
}
