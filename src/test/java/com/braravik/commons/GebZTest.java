/*
 * Round-trips random bytes through GebZ's stream cipher with an offset and skip length, checks
 * that Encrypt's output decodes with GebZ, and checks string encryption and Base64 against known
 * values.
 */
package com.braravik.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import com.braravik.base64.Base64;
import com.braravik.security.Security;

public class GebZTest {

	@Test
	public void gebzAndEncryptRoundTrip() {
		byte[] plain = new byte[2500];
		new Random(7).nextBytes(plain);
		GebZ gebz = GebZ.getInstance();

		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// Decryption uses the same pos 0 and skip 200 as encryption.
		gebz.encryptData("pwd", 0, new ByteArrayInputStream(plain), 200, enc);
		assertFalse(Arrays.equals(plain, enc.toByteArray()));
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		gebz.decryptData("pwd", 0, new ByteArrayInputStream(enc.toByteArray()), 200, dec);
		assertArrayEquals(plain, dec.toByteArray());

		Encrypt encrypt = new Encrypt();
		enc = new ByteArrayOutputStream();
		// Encrypt takes no skip length, so its output is decoded with GebZ's three-argument form.
		encrypt.encryptData("pwd", new ByteArrayInputStream(plain), enc);
		dec = new ByteArrayOutputStream();
		gebz.decryptData("pwd", new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(plain, dec.toByteArray());
	}

	@Test
	public void stringEncryption() {
		// Chinese text checks that multi-byte characters survive the string cipher.
		String data = "{\"bookId\":\"中文-7\"}";
		String enc = Security.dataEncrypt("k0y", data);
		assertEquals(data, Security.dataUncrypt("k0y", enc));
		assertEquals(data, GebZ.getInstance().dataUncrypt("k0y", GebZ.getInstance().dataEncrypt("k0y", data)));
		// a password byte '0' leaves the byte as it is
		assertEquals(Base64.encodeBase64(data), Security.dataEncrypt("0", data));
		try {
			Security.dataEncrypt(null, data);
			fail("null password");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void base64() {
		// Text is encoded from its UTF-8 bytes, and each of Base64 and Encrypt decodes what the
		// other encodes.
		assertEquals("aGVsbG8g5Lit5paH", Base64.encodeBase64("hello 中文"));
		assertEquals("aGk=", Encrypt.encodeBase64("hi"));
		assertEquals("hello 中文", Encrypt.decodeBase64("aGVsbG8g5Lit5paH"));
		assertEquals("hi", Base64.decodeBase64("aGk="));
	}
}
