package com.braravik.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class GebZTest {

	@Test
	public void gebzAndEncryptRoundTrip() {
		byte[] plain = new byte[2500];
		new Random(7).nextBytes(plain);
		GebZ gebz = GebZ.getInstance();

		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		gebz.encryptData("pwd", 0, new ByteArrayInputStream(plain), 200, enc);
		assertFalse(Arrays.equals(plain, enc.toByteArray()));
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		gebz.decryptData("pwd", 0, new ByteArrayInputStream(enc.toByteArray()), 200, dec);
		assertArrayEquals(plain, dec.toByteArray());

		Encrypt encrypt = new Encrypt();
		enc = new ByteArrayOutputStream();
		encrypt.encryptData("pwd", new ByteArrayInputStream(plain), enc);
		dec = new ByteArrayOutputStream();
		gebz.decryptData("pwd", new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(plain, dec.toByteArray());
	}
}
