/*
 * Builds a WAV file in memory with a fmt chunk, an ALCH chunk of call details and one second of
 * tone, then checks that IPOWavParser reads the details. It then has NGAFileSystem store the file
 * under an inum and reads the stored file back with WavParser. A second test shortens the ALCH
 * chunk by one byte and expects the parse to fail. The helpers wav, put and chunk write every
 * field at the parser's own OFFSET constants, so the tests follow the layout the parser declares.
 */
package com.velvorix.cscm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvorix.util.wave.WavParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A voicemail recording of the other switch as the voicemail folder holds it: 16-bit linear audio
 * with an ALCH chunk of call details. The parser reads the details and the licence bytes, and
 * the calls tree gets the audio as G.726 (what CSIPOThread does with each file).
 */
public class IPOWavParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long START = 1772359200000L; // 2026-03-01 10:00:00 UTC

	@Test
	public void detailsAreParsedAndTheAudioStored() throws Exception {
		// One byte past OFFSET_FLAGS is the shortest chunk that holds the flags byte;
		// shortDetailsChunkIsRefused passes a chunk one byte shorter.
		byte[] wav = wav(IPOWavParser.OFFSET_FLAGS + 1, (byte) 0);
		IPOWavParser wp = parse(wav);
		assertEquals("2001", wp.getCallingParty());
		assertEquals("Ann", wp.getCallingPartyName());
		assertEquals("5550100", wp.getCalledParty());
		assertEquals("Bob", wp.getCalledPartyName());
		assertEquals("800", wp.getTargetNumber());
		// wav() writes the IP bytes as 4, 3, 2, 1, so the dotted string shows the four bytes read
		// last to first.
		assertEquals("1.2.3.4", wp.getIPString());
		assertTrue(wp.isOutgoing());
		assertFalse(wp.isInternal());
		// START is a whole number of seconds, so the seconds written into the chunk map back to
		// exactly this Date.
		assertEquals(new Date(START), wp.getStartedAt());
		// 16000 data bytes of 16-bit samples make 8000 samples, one second at 8 kHz.
		assertEquals(1.0f, wp.getDuration(), 0.0001f);
		assertEquals(1, wp.getTag());
		// licence bytes: none, or ones that do not check, leave the file unlicensed
		assertFalse(wp.isLicensed());
		// A non-zero licence byte of 5 still leaves the file unlicensed.
		assertFalse(parse(wav(IPOWavParser.OFFSET_FLAGS + 1, (byte) 5)).isLicensed());

		NGAFileSystem ngafs = new NGAFileSystem(tmp.newFolder("calls"));
		long inum = 1913000101L;
		ngafs.createLeafDir(inum);
		assertTrue(ngafs.copyWavFile(new ByteArrayInputStream(wav), tmp.newFile("in.wav"), inum, wp.getStartedAt()));
		WavParser stored = new WavParser();
		stored.parse(new FileInputStream(ngafs.makeFile(inum, ".wav")));
		assertEquals(100, stored.getTag());
		// The stored second takes 2000 bytes, one eighth of the 16000 input bytes, or 2 bits per
		// sample at 8 kHz.
		assertEquals(2000, stored.getLength());
		assertEquals(2000, stored.getAvgBytesPerSec());
	}

	@Test(expected = ParseException.class)
	public void shortDetailsChunkIsRefused() throws Exception {
		parse(wav(IPOWavParser.OFFSET_FLAGS, (byte) 0));
	}

	private static IPOWavParser parse(byte[] wav) throws ParseException {
		IPOWavParser wp = new IPOWavParser();
		wp.parse(new ByteArrayInputStream(wav));
		return wp;
	}

	/** One second of 8 kHz 16-bit audio with an ALCH chunk of the given length. */
	private static byte[] wav(int alchLength, byte licenceA) throws Exception {
		byte[] alch = new byte[alchLength];
		alch[IPOWavParser.OFFSET_OPTIONS + 1] = 'E';
		put(alch, IPOWavParser.OFFSET_CALLING_PARTY, "2001");
		// The start time is held as seconds since JAN1901UTC, written low byte first; each cast
		// keeps the low eight bits of one shift.
		long secs = (START - IPOWavParser.JAN1901UTC) / 1000;
		for (int i = 0; i < 4; i++)
			alch[IPOWavParser.OFFSET_STARTEDAT + i] = (byte) (secs >> (8 * i));
		alch[IPOWavParser.OFFSET_LICENSEA] = licenceA;
		put(alch, IPOWavParser.OFFSET_CALLED_PARTY, "5550100");
		put(alch, IPOWavParser.OFFSET_TARGET, "800");
		for (int i = 0; i < 4; i++)
			alch[IPOWavParser.OFFSET_IP + i] = (byte) (4 - i);
		put(alch, IPOWavParser.OFFSET_CALLING_PARTY_NAME, "Ann");
		// With a chunk ending at OFFSET_FLAGS these fields are left out, so the short chunk keeps
		// only the fields below the flags.
		if (alchLength > IPOWavParser.OFFSET_FLAGS) {
			put(alch, IPOWavParser.OFFSET_CALLED_PARTY_NAME, "Bob");
			alch[IPOWavParser.OFFSET_FLAGS] = 1;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("WAVE".getBytes("US-ASCII"));
		chunk(body, "fmt ", new byte[] { 1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0, 16, 0 });
		chunk(body, "ALCH", alch);
		byte[] pcm = new byte[16000];
		// Each sample of the sine, with amplitude 6000, is written low byte first.
		for (int i = 0; i < 8000; i++) {
			short s = (short) (6000 * Math.sin(i * 0.35));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		chunk(body, "data", pcm);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The RIFF size counts the "WAVE" tag and all the chunks in body.
		chunk(out, "RIFF", body.toByteArray());
		return out.toByteArray();
	}

	private static void put(byte[] b, int off, String s) throws Exception {
		byte[] t = s.getBytes("UTF-8");
		System.arraycopy(t, 0, b, off, t.length);
	}

	private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws Exception {
		out.write(id.getBytes("US-ASCII"));
		for (int i = 0; i < 4; i++)
			out.write(data.length >> (8 * i));
		out.write(data);
		// An odd-length chunk gets one zero pad byte so the next chunk starts on an even offset,
		// while the length field keeps the unpadded count.
		if (data.length % 2 != 0)
			out.write(0);
	}
}
