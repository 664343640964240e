package com.velvorix.g729jni;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.velvorix.g726jni.G726jniCodec;
import com.velvorix.g726jni.G726jniException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * G.729A decoder to G.711, through the bcg729 library (Debian package libbcg729-0) called with
 * JNA. The decoder keeps its state in this instance from call to call: stream one file through
 * one instance.
 */
public class G729jniCodec
{
	private static Logger log = Logger.getLogger(G729jniCodec.class);

	private static final String LIBRARY = "bcg729";

	/** The functions of bcg729's decoder.h that are used. */
	private interface Bcg729 extends Library
	{
		Pointer initBcg729DecoderChannel();

		void closeBcg729DecoderChannel(Pointer context);

		/**
		 * The types follow decoder.h: the length and the three flags are single bytes.
		 */
		void bcg729Decoder(Pointer context, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag,
			byte SIDFrameFlag, byte rfc3389PayloadFlag, short[] signal);
	}

	private static Bcg729 lib;

	private Pointer context;
	private byte[] frame = new byte[10];
	private short[] signal = new short[80];

	/**
	 * Adds libDir to the places the library is looked for, and loads it if it can; a missing
	 * library is only logged, as it fails each decoder when it is made.
	 */
	public static void loadLibrary(File libDir)
	{
		try {
			// The search path must be added before the first load; getLibrary then keeps the
			// handle.
			NativeLibrary.addSearchPath(LIBRARY, libDir.getAbsolutePath());
			getLibrary();
		}
		catch (Throwable t) {
			log.warn("G.729 library not loaded: " + t.getMessage());
		}
	}

	private static synchronized Bcg729 getLibrary()
	{
		if (lib == null)
			lib = Native.load(LIBRARY, Bcg729.class);
		return lib;
	}

	public G729jniCodec()
	{
		// Throws here when the library could not be loaded.
		context = getLibrary().initBcg729DecoderChannel();
	}

	/**
	 * Decodes nBytes (whole 10-byte frames) of G.729A into 8*nBytes G.711 bytes.
	 * @param law 1 for µ-law, 2 for A-law
	 */
	public void decode(int law, byte[] g729In, byte[] g711Out, int nBytes) throws G726jniException
	{
		// Each 10-byte frame gives 80 samples, 10 ms at 8 kHz; a partial frame at the end is
		// skipped.
		for (int f = 0; f < nBytes / 10; f++) {
			System.arraycopy(g729In, f * 10, frame, 0, 10);
			// Every frame is passed as received speech: no erasure, no SID frame, no RFC 3389
			// payload.
			lib.bcg729Decoder(context, frame, (byte) 10, (byte) 0, (byte) 0, (byte) 0, signal);
			for (int i = 0; i < 80; i++)
				g711Out[f * 80 + i] = G726jniCodec.fromLinear(law, signal[i]);
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (context != null)
			lib.closeBcg729DecoderChannel(context);
		// Cleared so that a second call does nothing.
		context = null;
	}
}
