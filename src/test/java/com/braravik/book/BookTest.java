/*
 * Checks that Book.book.openBook reads an old-format book: a zip whose res entry holds the book
 * info, encrypted with the MD5 of model plus serial number, and whose lib entry holds the content,
 * encrypted with a key built from the ids and a skip length. The book helper builds such a book
 * both through Security's stream cipher and through SecurityOutputStream, and both must decode
 * alike, into a stream or into a file in a temp folder. Missing keys, files and folders and a
 * wrong serial number are each refused.
 */
package com.braravik.book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.braravik.entity.SecretKey;
import com.braravik.exception.GBBookException;
import com.braravik.exception.SecretKeyException;
import com.braravik.io.SecurityOutputStream;
import com.braravik.md5.Md5;
import com.braravik.security.Security;

public class BookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] content = new byte[9000];
	{
		new Random(11).nextBytes(content);
	}

	static SecretKey device(String deviceSn) {
		SecretKey secret = new SecretKey();
		secret.setModel("GB-7");
		secret.setDeviceSn(deviceSn);
		return secret;
	}

	/** An old-format book: res holds the book info, lib the content, stream form or SecurityOutputStream. */
	private File book(boolean streamForm) throws IOException {
		// The content key is the full 32-character MD5 of accountId, ssid, libraryId, deviceSn and
		// bookId joined in that order.
		String pwd = Md5.toMd5("acc-1" + "ss-9" + "12" + "SN001" + "345", 128);
		// The skip length is libraryId plus bookId as numbers: 12 + 345 = 357.
		int skip = 12 + 345;
		File lib = new File(tmp.getRoot(), "lib" + streamForm);
		if (streamForm) {
			try (InputStream in = new java.io.ByteArrayInputStream(content); OutputStream out = new FileOutputStream(lib)) {
				Security.dataEncrypt(pwd, 0, in, skip, out);
			}
		} else {
			try (OutputStream out = new SecurityOutputStream(pwd, skip, lib)) {
				// A copy is written so content keeps its bytes even if the stream changed the
				// array it was given.
				out.write(content.clone());
			}
		}
		// The info is keyed by model and serial number only and names the library id libbookId;
		// opensAsStream expects it back from getLibraryId.
		String res = Security.dataEncrypt(Md5.toMd5("GB-7" + "SN001"),
				"{\"ssid\":\"ss-9\",\"accountId\":\"acc-1\",\"libbookId\":\"12\",\"bookId\":\"345\"}");
		File book = tmp.newFile("book" + streamForm + ".gb");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(book))) {
			zout.putNextEntry(new ZipEntry("res"));
			zout.write(res.getBytes());
			zout.putNextEntry(new ZipEntry("lib"));
			zout.write(Files.readAllBytes(lib.toPath()));
			zout.closeEntry();
		}
		return book;
	}

	@Test
	public void opensAsStream() throws IOException {
		SecretKey secret = device("SN001");
		try (InputStream in = Book.book.openBook(secret, book(false).getPath())) {
			assertArrayEquals(content, in.readAllBytes());
		}
		// Opening the book fills the caller's SecretKey with the ids read from res.
		assertEquals("ss-9", secret.getSsid());
		assertEquals("acc-1", secret.getAccountId());
		assertEquals("12", secret.getLibraryId());
		assertEquals("345", secret.getBookId());
	}

	@Test
	public void opensToTempFile() throws IOException {
		for (boolean streamForm : new boolean[] { true, false }) {
			String out = Book.book.openBook(device("SN001"), book(streamForm).getPath(), tmp.newFolder("temp" + streamForm).getPath());
			assertArrayEquals(content, Files.readAllBytes(new File(out).toPath()));
		}
	}

	@Test
	public void refusals() throws IOException {
		String path = book(false).getPath();
		String temp = tmp.newFolder("temp").getPath();
		expect(SecretKeyException.class, () -> Book.book.openBook(null, path));
		expect(SecretKeyException.class, () -> Book.book.openBook(null, path, temp));
		expect(GBBookException.class, () -> Book.book.openBook(device("SN001"), path + ".missing"));
		expect(GBBookException.class, () -> Book.book.openBook(device("SN001"), path, temp + "/missing"));
		// SN002 changes the MD5 key for res, and the open must fail with GBBookException.
		expect(GBBookException.class, () -> Book.book.openBook(device("SN002"), path));
		expect(GBBookException.class, () -> Book.book.openBook(device("SN002"), path, temp));
	}

	interface Call {
		Object run() throws IOException;
	}

	/**
	 * Passes only when call throws an instance of type; any other exception or a normal return
	 * fails with an AssertionError.
	 */
	static void expect(Class<? extends Exception> type, Call call) throws IOException {
		try {
			call.run();
		} catch (Exception e) {
			if (type.isInstance(e))
				return;
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + e, e);
		}
		throw new AssertionError("expected " + type.getSimpleName());
	}
}
