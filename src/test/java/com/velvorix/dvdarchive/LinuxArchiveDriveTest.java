package com.velvorix.dvdarchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A tar burned onto a disc image by the stand-in burner is found again through the ISO reader.
 */
public class LinuxArchiveDriveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void burnedTarIsReadBack() throws Exception {
		File image = tmp.newFile("dvd.iso");
		ArchiveDrive drive = new LinuxArchiveDrive(image.getPath(), new File("stubs/bin"));
		assertTrue(drive.isBlank());
		drive.label("arch0001", tmp.getRoot());

		byte[] audio = new byte[70000];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * 7);
		File tar = tmp.newFile("12.tar");
		TarOutputStream tos = new TarOutputStream(new FileOutputStream(tar));
		TarEntry te = new TarEntry("400506123456789.wav");
		te.setSize(audio.length);
		tos.putNextEntry(te);
		tos.write(audio);
		tos.closeEntry();
		tos.close();
		drive.writeFile(tar, "ARCH0001", false);

		assertFalse(drive.isBlank());
		assertEquals(1, drive.getArchiveMedium().getNumber("arch"));
		TarInputStream tis = new TarInputStream(drive.getInputStream("12.TAR"));
		assertEquals("400506123456789.wav", tis.getNextEntry().getName());
		byte[] back = new byte[audio.length];
		int n = 0, r;
		while (n < back.length && (r = tis.read(back, n, back.length - n)) > 0)
			n += r;
		assertArrayEquals(audio, back);
	}
}
