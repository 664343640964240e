package com.velvorix.g726jni;

import java.io.File;

/**
 * ITU-T G.726 ADPCM at 16 kbit/s (2-bit codes, 8 kHz, 4 codes a byte), to and from G.711 µ-law
 * (law 1), A-law (law 2) or 16-bit linear samples. In pure Java, so there is no native library.
 * Encoder and decoder each keep their state in this instance from call to call: stream one file
 * through one instance.
 */
public class G726jniCodec
{
	/** Order of the 4 codes in a byte: true puts the first sample in the lowest 2 bits. */
	private static final boolean LOW_BITS_FIRST = true;

	/** Quantizer decision level, and per code: log of the reconstructed difference, W(I), F(I). */
	private static final int[] QTAB = {261};
	private static final int[] DQLNTAB = {116, 365, 365, 116};
	private static final int[] WITAB = {-704, 14048, 14048, -704};
	private static final int[] FITAB = {0, 0xE00, 0xE00, 0};

	private static final int[] POWER2 = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80,
		0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000};
	private static final int[] SEG_END = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

	/**
	 * The two directions adapt separately; each must see its own stream in order from the first
	 * sample.
	 */
	private State enc = new State();
	private State dec = new State();

	/**
	 * Nothing to load: the codec is pure Java.
	 */
	public static void loadLibrary(File libDir)
	{
	}

	public G726jniCodec() throws G726jniException
	{
	}

	/**
	 * Encodes nSamples G.711 bytes into nSamples/4 bytes.
	 */
	public void encode(int law, byte[] g711In, byte[] g726Out, int nSamples) throws G726jniException
	{
		// A trailing nSamples % 4 samples are ignored.
		for (int i = 0; i < nSamples / 4; i++) {
			int b = 0;
			// G.711 gives 16-bit samples; >> 2 brings them to the 14-bit range the state works in.
			for (int j = 0; j < 4; j++)
				b |= enc.encode(toLinear(law, g711In[i * 4 + j]) >> 2) << shift(j);
			g726Out[i] = (byte) b;
		}
	}

	/**
	 * Encodes nSamples 16-bit linear samples into nSamples/4 bytes.
	 */
	public void encode(short[] pcm16In, byte[] g726Out, int nSamples) throws G726jniException
	{
		for (int i = 0; i < nSamples / 4; i++) {
			int b = 0;
			// Same 14-bit scaling as the G.711 path.
			for (int j = 0; j < 4; j++)
				b |= enc.encode(pcm16In[i * 4 + j] >> 2) << shift(j);
			g726Out[i] = (byte) b;
		}
	}

	/**
	 * Decodes nBytes G.726 bytes into 4*nBytes G.711 bytes.
	 */
	public void decode(int law, byte[] g726In, byte[] g711Out, int nBytes) throws G726jniException
	{
		for (int i = 0; i < nBytes; i++)
			for (int j = 0; j < 4; j++) {
				int code = (g726In[i] >> shift(j)) & 3;
				// << 2 restores the 16-bit scale before G.711 encoding.
				g711Out[i * 4 + j] = fromLinear(law, dec.decode(code) << 2);
			}
	}

	/**
	 * G.711 byte to a 16-bit linear sample.
	 */
	public static int toLinear(int law, byte g711) throws G726jniException
	{
		if (law == 1) {
			// µ-law bytes are stored inverted, and only the low 8 bits of u are used below; e.g.
			// 0xFF and 0x7F both give 0.
			int u = ~g711;
			// The 0x84 bias is added before the segment shift and taken off after.
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
		}
		if (law == 2) {
			// A-law toggles alternate bits; XOR 0x55 undoes that.
			int a = g711 ^ 0x55;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0)
				t += 8;
			else
				t = (t + 0x108) << (seg - 1);
			// In A-law a set sign bit means a positive sample.
			return (a & 0x80) != 0 ? t : -t;
		}
		throw new G726jniException("unknown law " + law);
	}

	/**
	 * 16-bit linear sample to a G.711 byte.
	 */
	public static byte fromLinear(int law, int pcm) throws G726jniException
	{
		if (law == 1) {
			int mask = 0xFF;
			if (pcm < 0) {
				pcm = -pcm;
				mask = 0x7F;
			}
			pcm += 0x84;
			int seg = quan(pcm - 1, SEG_END);
			// Segment 8 means the biased magnitude is past the last segment end, so the byte clips
			// to the largest code.
			if (seg >= 8)
				return (byte) (0x7F ^ mask);
			return (byte) (((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
		}
		if (law == 2) {
			int mask = 0xD5;
			if (pcm < 0) {
				pcm = -pcm - 1;
				mask = 0x55;
			}
			int seg = quan(pcm - 1, SEG_END);
			if (seg >= 8)
				return (byte) (0x7F ^ mask);
			// Segments 0 and 1 share one step size, so both shift by 4.
			return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 4 : seg + 3)) & 0x0F)) ^ mask);
		}
		throw new G726jniException("unknown law " + law);
	}

	/** Bit position of the j-th code in a byte. */
	private static int shift(int j)
	{
		// Encode and decode both use this, so a byte must be read with the same order it was
		// written in; e.g. j 1 is bits 2 and 3 when low bits come first.
		return LOW_BITS_FIRST ? j * 2 : 6 - j * 2;
	}

	/** Index of the first table entry above val, or the table length. */
	private static int quan(int val, int[] table)
	{
		// The table must be ascending; e.g. quan(5, POWER2) is 3, as 5 is at least 4 but below 8.
		int i = 0;
		while (i < table.length && val >= table[i])
			i++;
		return i;
	}

	/**
	 * Product of a predictor coefficient and a value in the 4-bit exponent, 6-bit mantissa float
	 * form of the state.
	 */
	private static int fmult(int an, int srn)
	{
		// A negative coefficient is taken as a 13-bit magnitude.
		int anmag = an > 0 ? an : (-an) & 0x1FFF;
		int anexp = quan(anmag, POWER2) - 6;
		// A zero coefficient takes mantissa 32.
		int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
		int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		int retval = wanexp >= 0 ? (wanmant << wanexp) & 0x7FFF : wanmant >> -wanexp;
		// The product's sign is the XOR of the two signs; negative float forms are negative ints.
		return (an ^ srn) < 0 ? -retval : retval;
	}

	/** A signed value in the float form of the state, as 16 bits. */
	private static int toFloat(int v)
	{
		int mag = v < 0 ? -v : v;
		// Zero maps to 0x20, the value the state's histories start at.
		if (mag == 0)
			return 0x20;
		int exp = quan(mag, POWER2);
		// e.g. v 1 gives exp 1 and f 64 + 32 = 96; v -1 gives 96 - 0x400 = -928.
		int f = (exp << 6) + ((mag << 6) >> exp);
		return v < 0 ? (short) (f - 0x400) : f;
	}

	/**
	 * The adaptive state of one direction: quantizer scale factors, speed control, predictor
	 * coefficients and their history.
	 */
	private static class State
	{
		/**
		 * Both directions start from the same values, so an encoder and a decoder fed the same
		 * codes stay in step.
		 */
		private int yl = 34816;
		private int yu = 544;
		private int dms = 0;
		private int dml = 0;
		private int ap = 0;
		private int[] a = new int[2];
		private int[] b = new int[6];
		private int[] pk = new int[2];
		private int[] dq = {32, 32, 32, 32, 32, 32};
		private int[] sr = {32, 32};
		private int td = 0;

		/** A 14-bit linear sample to a 2-bit code. */
		int encode(int sl)
		{
			int sezi = predictorZero();
			int sez = sezi >> 1;
			int se = (sezi + predictorPole()) >> 1;
			int d = sl - se;
			int y = stepSize();
			// log2 of |d|, less the step size, against the one decision level
			int dqm = Math.abs(d);
			int exp = quan(dqm >> 1, POWER2);
			int dl = (exp << 7) + (((dqm << 7) >> exp) & 0x7F);
			int i = quan(dl - (y >> 2), QTAB);
			// Codes 0 and 1 are for d of zero or more, 3 and 2 mirror them for negative d; bit 2
			// is the sign.
			if (d < 0)
				i = 3 - i;
			// The encoder runs the decoder's own reconstruct and adapt step, so both states match
			// code for code.
			step(i, y, se, sez);
			return i;
		}

		/** A 2-bit code to a 14-bit linear sample. */
		int decode(int i)
		{
			int sezi = predictorZero();
			int sez = sezi >> 1;
			int se = (sezi + predictorPole()) >> 1;
			return step(i, stepSize(), se, sez);
		}

		/** Reconstructs the sample of code i and adapts the state; returns the sample. */
		private int step(int i, int y, int se, int sez)
		{
			int dq = reconstruct((i & 2) != 0, DQLNTAB[i], y);
			// A negative dq carries the sign as a -0x8000 offset; its low 14 bits are the
			// magnitude.
			int sr = (short) (dq < 0 ? se - (dq & 0x3FFF) : se + dq);
			// dqsez is the quantized difference plus the zero-predictor part; its sign drives the
			// pole coefficient updates.
			update(y, WITAB[i], FITAB[i], dq, sr, (short) (sr + sez - se));
			return sr;
		}

		private int predictorZero()
		{
			int sezi = 0;
			for (int i = 0; i < 6; i++)
				sezi += fmult(b[i] >> 2, dq[i]);
			return sezi;
		}

		private int predictorPole()
		{
			return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
		}

		private int stepSize()
		{
			// With ap at 256 or more the fast scale factor yu is used alone.
			if (ap >= 256)
				return yu;
			// yl carries 6 more fraction bits than yu.
			int y = yl >> 6;
			int dif = yu - y;
			int al = ap >> 2;
			if (dif > 0)
				y += (dif * al) >> 6;
			else if (dif < 0)
				y += (dif * al + 0x3F) >> 6;
			return y;
		}

		private static int reconstruct(boolean sign, int dqln, int y)
		{
			int dql = dqln + (y >> 2);
			// A log below zero reconstructs as zero magnitude, keeping the sign.
			if (dql < 0)
				return sign ? -0x8000 : 0;
			int dex = (dql >> 7) & 15;
			int dqt = 128 + (dql & 127);
			// e.g. dql 128 gives dex 1, dqt 128 and (128 << 7) >> 13 = 2.
			int dq = (dqt << 7) >> (14 - dex);
			return sign ? dq - 0x8000 : dq;
		}

		private void update(int y, int wi, int fi, int dq, int sr, int dqsez)
		{
			int pk0 = dqsez < 0 ? 1 : 0;
			int mag = dq & 0x7FFF;
			// tone and transition detector
			int ylint = yl >> 15;
			int ylfrac = (yl >> 10) & 0x1F;
			int thr1 = (32 + ylfrac) << ylint;
			int thr2 = ylint > 9 ? 31 << 10 : thr1;
			int dqthr = (thr2 + (thr2 >> 1)) >> 1;
			// A transition is only flagged when the previous sample set the tone flag td.
			boolean tr = td != 0 && mag > dqthr;

			// quantizer scale factor adaptation
			yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
			yl += yu + ((-yl) >> 6);

			// adaptive predictor coefficients
			int a2p = 0;
			if (tr) {
				// On a transition the predictor restarts from zero.
				a[0] = a[1] = 0;
				for (int cnt = 0; cnt < 6; cnt++)
					b[cnt] = 0;
			}
			else {
				int pks1 = pk0 ^ pk[0];
				a2p = a[1] - (a[1] >> 7);
				if (dqsez != 0) {
					int fa1 = pks1 != 0 ? a[0] : -a[0];
					if (fa1 < -8191)
						a2p -= 0x100;
					else if (fa1 > 8191)
						a2p += 0xFF;
					else
						a2p += fa1 >> 5;
					if ((pk0 ^ pk[1]) != 0) {
						if (a2p <= -12160)
							a2p = -12288;
						else if (a2p >= 12416)
							a2p = 12288;
						else
							a2p -= 0x80;
					}
					else if (a2p <= -12416)
						a2p = -12288;
					else if (a2p >= 12160)
						a2p = 12288;
					else
						a2p += 0x80;
				}
				a[1] = a2p;
				a[0] -= a[0] >> 8;
				if (dqsez != 0)
					a[0] += pks1 == 0 ? 192 : -192;
				int a1ul = 15360 - a2p;
				// a[0] is held within plus or minus 15360 - a2p.
				a[0] = Math.max(-a1ul, Math.min(a1ul, a[0]));
				for (int cnt = 0; cnt < 6; cnt++) {
					b[cnt] -= b[cnt] >> 8;
					if (mag != 0)
						b[cnt] += (dq ^ this.dq[cnt]) >= 0 ? 128 : -128;
				}
			}

			// Histories shift before the newest value goes in at index 0, which the predictors
			// read as the latest.
			for (int cnt = 5; cnt > 0; cnt--)
				this.dq[cnt] = this.dq[cnt - 1];
			// A zero magnitude keeps its sign: 0x20, or the negative float form of zero.
			this.dq[0] = mag == 0 ? (dq >= 0 ? 0x20 : (short) 0xFC20) : toFloat(dq >= 0 ? mag : -mag);
			this.sr[1] = this.sr[0];
			this.sr[0] = sr <= -32768 ? (short) 0xFC20 : toFloat(sr);
			pk[1] = pk[0];
			pk[0] = pk0;

			if (tr)
				td = 0;
			else
				td = a2p < -11776 ? 1 : 0;

			// adaptation speed control
			dms += (fi - dms) >> 5;
			dml += ((fi << 2) - dml) >> 7;
			if (tr)
				ap = 256;
			else if (y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3))
				ap += (0x200 - ap) >> 4;
			else
				ap += (-ap) >> 4;
		}
	}
}
