/*
 * Checks Md5 against the well-known digest of "abc", and Encrypt.edcryptMD5 on Chinese text.
 */
package com.braravik.md5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.braravik.commons.Encrypt;

public class Md5Test {

	@Test
	public void digests() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.toMd5("abc"));
		assertEquals(Md5.toMd5("abc"), Md5.toMd5("abc", 128));
		// 64 bits keeps 16 characters, 8 to 23 of the full digest.
		assertEquals("3cd24fb0d6963f7d", Md5.toMd5("abc", 64));
		// UTF-8 bytes of the text
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Encrypt.edcryptMD5("中文"));
		assertEquals("9fcdcb3a067903d8", Encrypt.edcryptMD5("中文", 64));
	}
}
