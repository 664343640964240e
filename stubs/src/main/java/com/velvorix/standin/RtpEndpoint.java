package com.velvorix.standin;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the switch's media processor at one soft phone: an RTP stream each way on
 * loopback. Every packet interval it sends the phone what the phone hears in the call (µ-law,
 * or G.729A frames made with Debian's libbcg729 encoder through JNA), always to 127.0.0.1 at the
 * phone's registered port; what the phone sends is decoded and kept for a second as the phone's
 * sound source in the call, and can be written to a WAV file (16-bit PCM, 8 kHz) for a check.
 */
public class RtpEndpoint {
	private static final int RING = 8000;

	/** The functions of bcg729's encoder.h and decoder.h that are used. */
	private interface Bcg729 extends Library {
		Pointer initBcg729EncoderChannel(byte enableVAD);

		void bcg729Encoder(Pointer context, short[] inputFrame, byte[] bitStream, ByteByReference bitStreamLength);

		void closeBcg729EncoderChannel(Pointer context);

		Pointer initBcg729DecoderChannel();

		void bcg729Decoder(Pointer context, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag,
				byte SIDFrameFlag, byte rfc3389PayloadFlag, short[] signal);

		void closeBcg729DecoderChannel(Pointer context);
	}

	private static Bcg729 g729;

	private final CallModel model;
	private final CallModel.Station station;
	private final DatagramSocket socket;
	private final InetSocketAddress phone;
	private final boolean isG729;
	private final int samples;
	private Pointer encoder, decoder;
	private volatile boolean closed;
	/** what the phone sent, by sample time; valid below written */
	private final short[] ring = new short[RING];
	private long written = 0;
	private RandomAccessFile capture;
	private int captured;

	RtpEndpoint(CallModel model, CallModel.Station station, InetAddress local, int phonePort, String codec, int packetMs,
			String captureFile) throws IOException {
		this.model = model;
		this.station = station;
		isG729 = "g729A".equals(codec);
		samples = 8 * packetMs;
		if (isG729) {
			synchronized (RtpEndpoint.class) {
				if (g729 == null)
					g729 = Native.load("bcg729", Bcg729.class);
			}
			encoder = g729.initBcg729EncoderChannel((byte) 0);
			decoder = g729.initBcg729DecoderChannel();
		}
		socket = new DatagramSocket(new InetSocketAddress(local, 0));
		phone = new InetSocketAddress("127.0.0.1", phonePort);
		if (captureFile != null)
			capture(captureFile);
		Thread s = new Thread(this::send, "RTP to " + station.number);
		s.setDaemon(true);
		s.start();
		Thread r = new Thread(this::receive, "RTP from " + station.number);
		r.setDaemon(true);
		r.start();
	}

	int localPort() {
		return socket.getLocalPort();
	}

	private static long now() {
		return System.nanoTime() / 125000;
	}

	private void send() {
		int[] mix = new int[samples];
		short[] frame = new short[80];
		byte[] packet = new byte[12 + (isG729 ? samples / 8 : samples)];
		int seq = (int) (Math.random() * 65536);
		int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
		// the sample clock starts on a 10 ms frame boundary: the tones of the numbers are multiples
		// of 100 Hz, so a call's mix repeats every 80 samples, one G.729 frame, and a start at any
		// phase would have the codec weigh the tones differently from one call to the next
		long t = now() / 80 * 80;
		long next = System.currentTimeMillis();
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (isG729 ? 18 : 0);
		try {
			while (!closed) {
				java.util.Arrays.fill(mix, 0);
				model.hear(station, t, mix);
				if (isG729) {
					ByteByReference len = new ByteByReference();
					byte[] bits = new byte[10];
					synchronized (this) {
						if (encoder == null)
							break;
						for (int f = 0; f < samples / 80; f++) {
							for (int i = 0; i < 80; i++)
								frame[i] = clip(mix[f * 80 + i]);
							g729.bcg729Encoder(encoder, frame, bits, len);
							System.arraycopy(bits, 0, packet, 12 + f * 10, 10);
						}
					}
				} else
					for (int i = 0; i < samples; i++)
						packet[12 + i] = ulaw(clip(mix[i]));
				seq = (seq + 1) & 0xffff;
				packet[2] = (byte) (seq >> 8);
				packet[3] = (byte) seq;
				put32(packet, 4, (int) t);
				put32(packet, 8, ssrc);
				socket.send(new DatagramPacket(packet, packet.length, phone));
				t += samples;
				next += samples / 8;
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (Exception e) {
			if (!closed)
				System.out.println("RTP to " + station.number + " ended: " + e);
		}
	}

	private void receive() {
		byte[] buf = new byte[2048];
		short[] pcm = new short[80];
		try {
			while (!closed) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// The payload is always read from byte 12, the end of the fixed RTP header. CSRC
				// entries and a header extension, which RTP lets a sender put before the payload,
				// are not skipped.
				int n = p.getLength() - 12;
				if (n <= 0)
					continue;
				short[] in;
				synchronized (this) {
					// Any payload type other than 18 is decoded as µ-law, although RTP marks µ-law
					// with type 0.
					if ((buf[1] & 0x7f) == 18) {
						if (decoder == null)
							break;
						in = new short[n / 10 * 80];
						byte[] bits = new byte[10];
						for (int f = 0; f < n / 10; f++) {
							System.arraycopy(buf, 12 + f * 10, bits, 0, 10);
							g729.bcg729Decoder(decoder, bits, (byte) 10, (byte) 0, (byte) 0, (byte) 0, pcm);
							System.arraycopy(pcm, 0, in, f * 80, 80);
						}
					} else {
						in = new short[n];
						for (int i = 0; i < n; i++)
							in[i] = linear(buf[12 + i]);
					}
					long t = now();
					if (written < t - 1600 || written > t + 1600)
						written = t;
					for (short s : in)
						ring[(int) (written++ % RING)] = s;
					if (capture != null) {
						byte[] b = new byte[in.length * 2];
						for (int i = 0; i < in.length; i++) {
							b[2 * i] = (byte) in[i];
							b[2 * i + 1] = (byte) (in[i] >> 8);
						}
						capture.write(b);
						captured += b.length;
					}
				}
			}
		} catch (SocketException e) {
			// closed
		} catch (IOException e) {
			System.out.println("RTP from " + station.number + " ended: " + e);
		}
	}

	/** adds what the phone sent to out, read 100 ms behind t; false if it sent nothing then */
	synchronized boolean source(long t, int[] out) {
		boolean any = false;
		for (int i = 0; i < out.length; i++) {
			long at = t + i - 800;
			if (at < written && at >= written - RING) {
				out[i] += ring[(int) (at % RING)];
				any = true;
			}
		}
		return any;
	}

	/** starts (file) or stops (null) writing what the phone sends to a WAV file */
	synchronized void capture(String file) throws IOException {
		if (capture != null) {
			capture.seek(0);
			capture.write(wavHeader(captured));
			capture.close();
			capture = null;
		}
		if (file != null) {
			capture = new RandomAccessFile(file, "rw");
			capture.setLength(0);
			capture.write(wavHeader(0));
			captured = 0;
		}
	}

	void close() {
		closed = true;
		socket.close();
		try {
			capture(null);
		} catch (IOException e) {
		}
		synchronized (this) {
			if (encoder != null)
				g729.closeBcg729EncoderChannel(encoder);
			if (decoder != null)
				g729.closeBcg729DecoderChannel(decoder);
			encoder = decoder = null;
		}
	}

	/** a 44-byte header of a 16-bit PCM WAV file, 8000 samples a second */
	static byte[] wavHeader(int dataLength) {
		byte[] h = new byte[44];
		System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
		put32le(h, 4, 36 + dataLength);
		System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
		put32le(h, 16, 16);
		h[20] = 1;
		h[22] = 1;
		put32le(h, 24, 8000);
		put32le(h, 28, 16000);
		h[32] = 2;
		h[34] = 16;
		System.arraycopy("data".getBytes(), 0, h, 36, 4);
		put32le(h, 40, dataLength);
		return h;
	}

	private static void put32le(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	private static void put32(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (24 - 8 * i));
	}

	private static short clip(int v) {
		return (short) Math.max(-32768, Math.min(32767, v));
	}

	/** G.711 µ-law encoding of a 16-bit sample */
	static byte ulaw(short sample) {
		int s = sample >> 2;
		int sign = s < 0 ? 0x80 : 0;
		if (s < 0)
			s = -s;
		s = Math.min(s, 8158) + 33;
		int exp = 7;
		for (int mask = 0x1000; (s & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | (exp << 4) | ((s >> (exp + 1)) & 0x0f));
	}

	/** G.711 µ-law decoding to a 16-bit sample */
	static short linear(byte u) {
		int v = ~u & 0xff;
		int t = (((v & 0x0f) << 3) + 0x84) << ((v & 0x70) >> 4);
		return (short) ((v & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}
}
