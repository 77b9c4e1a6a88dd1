/*
 * Zips a folder with ZipParse, unzips it to another folder and back in place, then checks that an
 * entry whose name climbs out of the target is refused.
 */
package com.braravik.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipParseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void zipFolderAndUnzip() throws IOException {
		File dir = tmp.newFolder("book");
		Files.write(new File(dir, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		new File(dir, "sub").mkdir();
		// A nested folder and a 70000-byte file check that subfolders and larger entries survive.
		Files.write(new File(dir, "sub/b.bin").toPath(), new byte[70000]);

		new ZipParse(dir).doZip();
		// doZip writes the archive beside the folder, named after it with .zip.
		File zip = new File(tmp.getRoot(), "book.zip");
		assertTrue(zip.isFile());

		File out = new File(tmp.getRoot(), "out");
		assertTrue(new ZipParse(zip).unZip(out.getPath()));
		assertArrayEquals(read(new File(dir, "a.txt")), read(new File(out, "a.txt")));
		assertArrayEquals(read(new File(dir, "sub/b.bin")), read(new File(out, "sub/b.bin")));

		Files.delete(new File(dir, "a.txt").toPath());
		// With no target, unZip extracts into the folder beside the archive that bears its name
		// without .zip, here restoring the deleted a.txt.
		assertTrue(new ZipParse(zip).unZip());
		assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), read(new File(dir, "a.txt")));
	}

	@Test
	public void entryOutsideTargetIsRefused() throws IOException {
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip))) {
			zout.putNextEntry(new ZipEntry("../evil.txt"));
			zout.write(1);
			zout.closeEntry();
		}
		// The ../ entry makes unZip return false, and nothing is written beside the target.
		assertFalse(new ZipParse(zip).unZip(new File(tmp.getRoot(), "target").getPath()));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}
}
