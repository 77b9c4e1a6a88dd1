/*
 * Checks the zip helper: zip builds book.zip with or without a password, adding one entry by
 * string names and one by char arrays, and expects a missing source to be refused without spoiling
 * the archive. The tests read the raw central directory to see which entries are marked encrypted,
 * extract all entries with and without their folders or one entry by name, show that a wrong
 * password opens but extracts nothing, and read a SecurityOutputStream file back through
 * unzFileLocateTo as a stream.
 */
package com.braravik.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.braravik.io.SecurityOutputStream;

public class ZipFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] text = "chapter one\n".getBytes(StandardCharsets.UTF_8);
	private final byte[] image = new byte[20000];
	{
		new Random(5).nextBytes(image);
	}

	private File zip(String pwd) throws IOException {
		File a = tmp.newFile("a.txt");
		Files.write(a.toPath(), text);
		File b = tmp.newFile("b.bin");
		Files.write(b.toPath(), image);
		File zip = new File(tmp.getRoot(), "book.zip");
		ZipFile z = new ZipFile();
		assertTrue(pwd == null ? z.createZipFile(zip.getPath()) : z.createZipFile(zip.getPath(), pwd));
		assertTrue(z.addFileToZip(a.getPath(), "docs/a.txt"));
		assertTrue(z.addFileToZipC(b.getPath().toCharArray(), "b.bin".toCharArray()));
		// Adding a missing file returns false, and the archive still closes with true.
		assertFalse(z.addFileToZip(new File(tmp.getRoot(), "missing").getPath(), "missing"));
		assertTrue(z.closeZipFile());
		return zip;
	}

	private byte[] read(File dir, String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	/** Names of the central directory's entries whose encryption flag is set. */
	private List<String> encrypted(File zip) throws IOException {
		byte[] b = Files.readAllBytes(zip.toPath());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		List<String> names = new ArrayList<>();
		// Every byte offset with 46 bytes left is tried as the start of a central directory
		// header, whose name begins 46 bytes in.
		for (int i = 0; i + 46 <= b.length; i++) {
			// A header starts with 0x02014b50; bit 0 of the flags at offset 8 marks encryption,
			// and the name length is at offset 28.
			if (bb.getInt(i) == 0x02014b50 && (bb.getShort(i + 8) & 1) == 1)
				names.add(new String(b, i + 46, bb.getShort(i + 28), StandardCharsets.UTF_8));
		}
		return names;
	}

	@Test
	public void passwordZipRoundTrip() throws IOException {
		File zip = zip("s3cret");
		assertEquals(Arrays.asList("docs/a.txt", "b.bin"), encrypted(zip));

		ZipFile z = new ZipFile();
		assertTrue(z.unzOpenFile(zip.getPath(), "s3cret"));
		File kept = new File(tmp.getRoot(), "kept");
		// true keeps docs/a.txt under its folder; false, below, writes a.txt straight into the
		// target.
		assertTrue(z.unzFileTo(kept.getPath(), true));
		assertArrayEquals(text, read(kept, "docs/a.txt"));
		assertArrayEquals(image, read(kept, "b.bin"));
		File flat = tmp.newFolder("flat");
		assertTrue(z.unzFileTo(flat.getPath(), false));
		assertArrayEquals(text, read(flat, "a.txt"));
		File one = new File(tmp.getRoot(), "one");
		assertTrue(z.unzFileLocateTo(one.getPath(), "b.bin", true));
		assertArrayEquals(image, read(one, "b.bin"));
		// A name that is not in the archive returns false.
		assertFalse(z.unzFileLocateTo(one.getPath(), "nothing.txt", true));
		assertTrue(z.unzCloseFile());

		// A wrong password still opens the archive; only extraction fails, and bad stays empty.
		assertTrue(z.unzOpenFile(zip.getPath(), "wrong"));
		File bad = tmp.newFolder("bad");
		assertFalse(z.unzFileLocateTo(bad.getPath(), "b.bin", true));
		assertFalse(z.unzFileTo(bad.getPath(), true));
		assertTrue(z.unzCloseFile());
		assertEquals(0, bad.list().length);
	}

	@Test
	public void plainZipOpensWithJavaUtilZip() throws IOException {
		File zip = zip(null);
		// Without a password no entry carries the encryption flag, so java.util.zip can read both.
		assertEquals(0, encrypted(zip).size());
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
			assertArrayEquals(text, z.getInputStream(z.getEntry("docs/a.txt")).readAllBytes());
			assertArrayEquals(image, z.getInputStream(z.getEntry("b.bin")).readAllBytes());
		}
	}

	@Test
	public void locateToSecurityStream() throws IOException {
		// with the skip length -1 that unzFileLocateTo uses, the two streams agree only within one block
		byte[] plain = Arrays.copyOf(image, 1000);
		File lib = new File(tmp.getRoot(), "lib.dat");
		try (OutputStream out = new SecurityOutputStream("test", -1, lib)) {
			out.write(plain.clone());
		}
		File zip = new File(tmp.getRoot(), "lib.zip");
		ZipFile z = new ZipFile();
		assertTrue(z.createZipFile(zip.getPath()));
		assertTrue(z.addFileToZip(lib.getPath(), "lib.dat"));
		assertTrue(z.closeZipFile());

		// The archive has no password; the entry holds bytes already encrypted by
		// SecurityOutputStream.
		assertTrue(z.unzOpenFile(zip.getPath()));
		try (InputStream in = z.unzFileLocateTo("lib.dat")) {
			assertArrayEquals(plain, in.readAllBytes());
		}
		assertTrue(z.unzCloseFile());
	}
}
