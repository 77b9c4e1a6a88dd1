/*
 * Checks CRC32 against the standard check value for "123456789", both from a byte array and from a
 * file, and checks what paths with nothing to sum give.
 */
package com.braravik.crc32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRC32Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksums() throws IOException {
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		assertEquals(0xCBF43926L, crc.getValue());
		// getCode gives the value as eight upper-case hex digits.
		assertEquals("CBF43926", crc.getCode());

		File file = tmp.newFile("data.txt");
		Files.write(file.toPath(), data);
		assertEquals(0xCBF43926L, CRC32.doChecksum(file.getPath()));
		assertEquals("CBF43926", CRC32.toCRC32(file));
	}

	@Test
	public void nothingToCheck() {
		// An empty path, a missing file and a folder each give -1; toCRC32 gives null for a
		// folder.
		assertEquals(-1, CRC32.doChecksum(""));
		assertEquals(-1, CRC32.doChecksum(new File(tmp.getRoot(), "missing")));
		assertEquals(-1, CRC32.doChecksum(tmp.getRoot()));
		assertNull(CRC32.toCRC32(tmp.getRoot()));
	}
}
