/*
 * Hex MD5 digests of a string's UTF-8 bytes, whole or cut from the middle.
 */
package com.braravik.md5;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
	private Md5() {
	}

	/** 32 位小写十六进制 MD5 */
	public static String toMd5(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder buffer = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0..255, so each prints as exactly
				// two digits.
				buffer.append(String.format("%02x", b & 0xff));
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 取 MD5 中间的 num 位（128 位为全部 32 个字符） */
	public static String toMd5(String source, int num) {
		String md5 = toMd5(source);
		// For num 64: from = (32 - 16) / 2 = 8, so characters 8 to 23 are kept.
		int from = (md5.length() - num / 4) / 2;
		return md5.substring(from, from + num / 4);
	}
}
