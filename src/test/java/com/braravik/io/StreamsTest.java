/*
 * Checks the file-based cipher streams: SecurityOutputStream and SecurityInputStream with a key
 * and skip length, and CliffOutputStream and CliffInputStream with a key and seek. write sends the
 * plain bytes in two calls and then checks that the caller's array is unchanged. The tests
 * round-trip the bytes, trace the exact byte rule of the Security cipher, and list the arguments
 * each constructor refuses.
 */
package com.braravik.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.braravik.security.Security;

public class StreamsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] plain = new byte[9000];
	{
		new Random(3).nextBytes(plain);
	}

	private byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	private File write(OutputStream out, File file) throws IOException {
		// the output streams leave the caller's array as it was
		byte[] copy = plain.clone();
		try (OutputStream os = out) {
			// Splitting at 1000 makes the stream carry its position across two write calls.
			os.write(copy, 0, 1000);
			os.write(copy, 1000, copy.length - 1000);
		}
		assertArrayEquals(plain, copy);
		return file;
	}

	@Test
	public void securityStreamsRoundTrip() throws IOException {
		// The sub folder does not exist yet; the stream is expected to create it.
		File file = new File(tmp.getRoot(), "sub/book.lib");
		write(new SecurityOutputStream("key0", 100, file), file);
		assertTrue(!Arrays.equals(plain, Files.readAllBytes(file.toPath())));
		assertArrayEquals(plain, readAll(new SecurityInputStream("key0", 100, file)));
	}

	@Test
	public void securityOutputLeavesSkipPlainAndKeyZeroBytes() throws IOException {
		File file = new File(tmp.getRoot(), "rule.lib");
		write(new SecurityOutputStream("0a", 5, file), file);
		byte[] enc = Files.readAllBytes(file.toPath());
		int size = Security.bufferSize();
		for (int i = 0; i < plain.length; i++) {
			int inBlock = i % (5 + size);
			// Each block is 5 skipped plain bytes then size cipher bytes, and the key "0a"
			// restarts in each block: i = 5 uses '0' and stays plain, i = 6 uses 'a' and is XORed,
			// and i = 5 + size starts a new skip.
			boolean crypted = inBlock >= 5 && (inBlock - 5) % 2 == 1;
			assertEquals("byte " + i, crypted ? plain[i] ^ 'a' : plain[i], enc[i]);
		}
	}

	@Test
	public void cliffStreamsRoundTripAndSeek() throws IOException {
		File file = new File(tmp.getRoot(), "cliff.db");
		write(new CliffOutputStream("cliff", file), file);
		assertArrayEquals(plain, readAll(new CliffInputStream("cliff", file)));

		try (CliffInputStream in = new CliffInputStream("cliff", file)) {
			// seek(1234) followed by a 10-byte read must return plain bytes 1234 to 1243.
			in.seek(1234);
			byte[] b = new byte[10];
			assertEquals(10, in.read(b, 0, 10));
			assertArrayEquals(Arrays.copyOfRange(plain, 1234, 1244), b);
		}
	}

	@Test
	public void outputStreamsTakeARelativeName() throws IOException {
		File file = new File("relative.lib");
		try {
			// A bare name has no parent folder, and both constructors must still open it.
			new SecurityOutputStream("k", 5, file).close();
			file.delete();
			new CliffOutputStream("k", file).close();
		} finally {
			file.delete();
		}
	}

	@Test
	public void illegalStreamArguments() throws IOException {
		File existing = tmp.newFile("exists");
		File missing = new File(tmp.getRoot(), "missing");
		// An output stream refuses a file that already exists, even an empty one.
		expectIllegal(() -> new SecurityOutputStream("k", 0, existing));
		expectIllegal(() -> new SecurityOutputStream("", 0, missing));
		expectIllegal(() -> new SecurityInputStream("k", 0, missing));
		expectIllegal(() -> new SecurityInputStream("k", 0, tmp.getRoot()));
		expectIllegal(() -> new CliffOutputStream(null, missing));
		expectIllegal(() -> new CliffInputStream("k", missing));
		// existing is empty, so seek(1) is past the end and throws IndexOutOfBoundsException.
		try (CliffInputStream in = new CliffInputStream("k", existing)) {
			in.seek(1);
			throw new AssertionError("seek past the end");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	interface Opener {
		Object open() throws IOException;
	}

	private void expectIllegal(Opener opener) throws IOException {
		try {
			opener.open();
			throw new AssertionError("no IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}
}
