/*
 * Checks Security's stream cipher: round trips with and without a skip length, a source that gives
 * short reads, how read failures surface, which bytes change, and that an empty password is
 * refused. It also checks that testSetData and testGetData keep a non-ASCII string.
 */
package com.braravik.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Random;

import org.junit.Test;

public class SecurityTest {

	/**
	 * Seeding Random with len gives each length the same bytes on every run.
	 */
	static byte[] data(int len) {
		byte[] b = new byte[len];
		new Random(len).nextBytes(b);
		return b;
	}

	static byte[] encrypt(String pwd, int pos, byte[] plain, int bpos) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Security.dataEncrypt(pwd, pos, new ByteArrayInputStream(plain), bpos, out);
		return out.toByteArray();
	}

	@Test
	public void nativeBridgeKeepsData() {
		assertNull(Security.SECURITY.testGetData());
		Security.SECURITY.testSetData("设备-42");
		assertEquals("设备-42", Security.SECURITY.testGetData());
	}

	@Test
	public void streamRoundTrip() {
		// Three whole blocks plus 100 bytes make the cipher cross block edges and end on a part
		// block.
		byte[] plain = data(3 * Security.bufferSize() + 100);
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		Security.dataEncrypt("secret", new ByteArrayInputStream(plain), enc);
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		Security.dataUncrypt("secret", new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(plain, dec.toByteArray());

		byte[] skipped = encrypt("secret", 0, plain, 321);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		Security.dataUncrypt("secret", 0, new ByteArrayInputStream(skipped), 321, back);
		assertArrayEquals(plain, back.toByteArray());

		// a stream that gives at most 100 bytes a read
		InputStream shortReads = new FilterInputStream(new ByteArrayInputStream(skipped)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		back.reset();
		// The result must match the full-read decryption above.
		Security.dataUncrypt("secret", 0, shortReads, 321, back);
		assertArrayEquals(plain, back.toByteArray());
	}

	/**
	 * An IOException from the source comes out wrapped in UncheckedIOException.
	 */
	@Test(expected = UncheckedIOException.class)
	public void readFailureIsThrown() {
		Security.dataEncrypt("secret", new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("disk");
			}
		}, new ByteArrayOutputStream());
	}

	@Test
	public void skipRegionStaysPlainAndKeyZeroKeepsByte() {
		int size = Security.bufferSize();
		byte[] plain = data(5 + size + 5);
		byte[] enc = encrypt("0a", 0, plain, 5);
		for (int i = 0; i < plain.length; i++) {
			// Only the first block is checked: bytes 0 to 4 are skipped, then '0' leaves even
			// offsets plain and 'a' XORs odd ones; the last 5 bytes fall in the next block's skip.
			boolean crypted = i >= 5 && i < 5 + size && (i - 5) % 2 == 1;
			assertEquals("byte " + i, crypted ? plain[i] ^ 'a' : plain[i], enc[i]);
		}
		// a skip of 1000 or more is the block size
		assertArrayEquals(encrypt("key", 0, plain, size), encrypt("key", 0, plain, 5000));
	}

	@Test(expected = NullPointerException.class)
	public void emptyPasswordIsRefused() {
		// An empty password fails with NullPointerException.
		encrypt("", 0, data(10), 5);
	}
}
