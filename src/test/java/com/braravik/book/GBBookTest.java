/*
 * Builds books through GBBookFactory and checks them both in their raw zip form and through
 * GBBook's readers. create stores a content file, a cover image from a byte stream and a chapter
 * from a file stream, using the factory's short form for version 2 and the long form otherwise.
 * The tests compare stored entries with the plain bytes, read them back by stream, byte buffer and
 * channel, decode the whole zip with GBBookInputStream, and check which openings and creations are
 * refused.
 */
package com.braravik.book;

import static com.braravik.book.BookTest.device;
import static com.braravik.book.BookTest.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.braravik.exception.GBBookException;
import com.braravik.md5.Md5;

public class GBBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] content = bytes(4000, 1);
	private final byte[] cover = bytes(1500, 2);
	private final byte[] chapter = bytes(2100, 3);

	private static byte[] bytes(int len, int seed) {
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	private File create(int versionCode) throws IOException {
		Map<String, String> data = new HashMap<>();
		data.put("accountId", "acc-1");
		data.put("ssid", "ss-9");
		data.put("libraryId", "12");
		data.put("bookId", "345");
		File contentFile = tmp.newFile("content" + versionCode);
		Files.write(contentFile.toPath(), content);
		File chapterFile = tmp.newFile("chapter" + versionCode);
		Files.write(chapterFile.toPath(), chapter);

		String path = new File(tmp.getRoot(), "book" + versionCode + ".gb").getPath();
		// Version 2 uses the three-argument factory; any other code is passed along with "3.0".
		GBBookFactory factory = versionCode == 2 ? GBBookFactory.createGBBook(device("SN001"), path, data)
				: GBBookFactory.createGBBook(device("SN001"), path, data, versionCode, "3.0");
		factory.putGBBook(contentFile);
		factory.putGBBook(new ByteArrayInputStream(cover), "images/cover.jpg");
		try (FileInputStream in = new FileInputStream(chapterFile)) {
			factory.putGBBook(in, "text/chapter1.txt");
		}
		factory.closeGBBook();
		return new File(path);
	}

	/**
	 * Returns an entry's bytes as java.util.zip sees them on disk, before any decryption.
	 */
	private byte[] stored(File book, String name) throws IOException {
		try (ZipFile zip = new ZipFile(book)) {
			return zip.getInputStream(zip.getEntry(name)).readAllBytes();
		}
	}

	@Test
	public void createAndRead() throws IOException {
		File book = create(2);
		// The main content is kept under META-INF/cliff-content.db and is not stored as plain
		// bytes.
		assertFalse(Arrays.equals(content, stored(book, "META-INF/cliff-content.db")));
		// In version 2 the cover image is stored as it was given.
		assertArrayEquals(cover, stored(book, "images/cover.jpg"));

		GBBook gb = GBBookFactory.openGBBook(device("SN001"), book.getPath());
		File cache = tmp.newFolder("cache");
		gb.setCachePath(cache.getPath());
		try (InputStream in = gb.read()) {
			// file(in) names a file inside the cache folder set just before.
			assertEquals(cache, gb.file(in).getParentFile());
			assertArrayEquals(content, in.readAllBytes());
		}
		// Closing the stream leaves the cache folder empty again.
		assertArrayEquals(new String[0], cache.list());
		// A backslash in the entry name finds the same chapter as a slash.
		try (InputStream in = gb.read("text\\chapter1.txt")) {
			assertArrayEquals(chapter, in.readAllBytes());
		}
		try (InputStream in = gb.read("images/cover.jpg")) {
			assertArrayEquals(cover, in.readAllBytes());
		}

		GBBookByteBuffer buffer = gb.getByteBuffer(gb.read());
		for (int i = 0; i < content.length; i++)
			assertEquals("byte " + i, content[i], buffer.get(i));
		buffer.close();

		GBBookChannel channel = gb.getFileChannel(gb.read("text/chapter1.txt"));
		// dst already holds one byte, so the read must append after position 1 and leave byte 0 as
		// 7.
		ByteBuffer dst = ByteBuffer.allocate(chapter.length + 10).put((byte) 7);
		assertEquals(chapter.length, channel.read(dst));
		assertEquals(1 + chapter.length, dst.position());
		assertEquals(7, dst.get(0));
		assertArrayEquals(chapter, Arrays.copyOfRange(dst.array(), 1, 1 + chapter.length));
		channel.close();
		gb.close();

		// without a key the stored bytes pass through
		GBBook raw = GBBookFactory.openGBBook(book.getPath());
		try (InputStream in = raw.read("text/chapter1.txt")) {
			assertArrayEquals(stored(book, "text/chapter1.txt"), in.readAllBytes());
		}
		raw.close();

		// a bare file name opens from the working folder
		File bare = new File("relative.gb");
		Files.copy(book.toPath(), bare.toPath());
		try (GBBook relative = GBBookFactory.openGBBook(device("SN001"), bare.getPath()); InputStream in = relative.read()) {
			assertArrayEquals(content, in.readAllBytes());
		} finally {
			// The copy sits in the working folder, so it is removed even if reading fails.
			bare.delete();
		}
	}

	@Test
	public void otherVersionEncryptsImages() throws IOException {
		File book = create(3);
		// With version 3 the stored cover differs from the plain image, yet reading returns the
		// plain bytes.
		assertFalse(Arrays.equals(cover, stored(book, "images/cover.jpg")));
		GBBook gb = GBBookFactory.openGBBook(device("SN001"), book.getPath());
		try (InputStream in = gb.read("images/cover.jpg")) {
			assertArrayEquals(cover, in.readAllBytes());
		}
		gb.close();
	}

	@Test
	public void readAsZipStream() throws IOException {
		File book = create(2);
		// The same key and skip length of 12 + 345 = 357 that BookTest derives also decode this
		// content entry.
		String key = Md5.toMd5("acc-1" + "ss-9" + "12" + "SN001" + "345", 128);
		try (GBBookInputStream in = new GBBookInputStream(key, 12 + 345, new FileInputStream(book))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (e.getName().equals("META-INF/cliff-content.db")) {
					// skip must work on decrypted bytes, so what remains starts at content offset
					// 500.
					assertEquals(500, in.skip(500));
					assertArrayEquals(Arrays.copyOfRange(content, 500, content.length), in.readAllBytes());
					return;
				}
			}
		}
		throw new AssertionError("no content entry");
	}

	@Test
	public void outputStreamKeepsCallerArray() throws IOException {
		byte[] b = content.clone();
		// setKey replaces the key before the entry opens; the caller's array must come back
		// unchanged after write.
		try (GBBookOutputStream out = new GBBookOutputStream("key", new ByteArrayOutputStream(), 2, "2.0")) {
			out.setKey("key", 5);
			out.putNextEntry(new ZipEntry("text.txt"));
			out.write(b, 0, b.length);
		}
		assertArrayEquals(content, b);
	}

	@Test
	public void refusals() throws IOException {
		String path = create(2).getPath();
		File noInfo = tmp.newFile("noinfo.gb");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(noInfo))) {
			zout.putNextEntry(new ZipEntry("META-INF/cliff-content.db"));
			zout.write(content);
		}
		// A zip with only the content entry and no book info is refused.
		expect(GBBookException.class, () -> GBBookFactory.openGBBook(device("SN001"), noInfo.getPath()));
		expect(GBBookException.class, () -> GBBookFactory.createGBBook(device("SN001"), path + ".missing/book.gb", new HashMap<>()));
		expect(GBBookException.class, () -> GBBookFactory.openGBBook(device("SN002"), path));
		expect(GBBookException.class, () -> GBBookFactory.openGBBook(device("SN001"), path + ".missing"));
		expect(GBBookException.class, () -> GBBookFactory.openGBBook(path + ".missing"));
		// A null key fails with NullPointerException, not GBBookException.
		expect(NullPointerException.class, () -> GBBookFactory.openGBBook(null, path));
		expect(NullPointerException.class, () -> GBBookFactory.createGBBook(null, path, new HashMap<>()));
	}
}
