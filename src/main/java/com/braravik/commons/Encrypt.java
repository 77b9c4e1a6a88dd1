/*
 * Gathers deprecated pass-throughs: MD5 digests and Base64 coding as static calls, and string and
 * stream encryption as instance calls, each handing its arguments straight to Md5, Base64 or
 * Security and returning their result unchanged.
 */
package com.braravik.commons;

import com.braravik.base64.Base64;
import com.braravik.md5.Md5;
import com.braravik.security.Security;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

@SuppressWarnings("serial")
public class Encrypt implements Serializable {
	/**
	 * Protected, so instances come only from subclasses or this package, such as the shared GebZ
	 * instance.
	 */
	protected Encrypt() {}

	@Deprecated
	public static String edcryptMD5(String source) {
		return Md5.toMd5(source);
	}
	
	/**标准MD5信息摘要*/
	@Deprecated
	public static String edcryptMD5(String source, int num) {
		return Md5.toMd5(source, num);
	}
	
	@Deprecated
	public static String encodeBase64(final String source) {
		return Base64.encodeBase64(source);
	}
	
	@Deprecated
	public static String decodeBase64(final String source) {
		return Base64.decodeBase64(source);
	}
	
	@Deprecated
	public String dataEncrypt(String key, String data) {
		return Security.dataEncrypt(key, data);
	}
	
	/**
	 * The stream variant returns nothing; its output goes to the given stream.
	 */
	@Deprecated
	public void encryptData(String pwd, InputStream original, OutputStream cryptograph) {
		Security.dataEncrypt(pwd, original, cryptograph);
	}

	@Deprecated
	public String dataUncrypt(String key, String data) {
		return Security.dataUncrypt(key, data);
	}

	@Deprecated
	public void decryptData(String pwd, InputStream cryptograph, OutputStream decryptograph) {
		Security.dataUncrypt(pwd, cryptograph, decryptograph);
	}
}
