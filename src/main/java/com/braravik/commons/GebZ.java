/*
 * Subclass of Encrypt that hands out one shared instance through getInstance and forwards stream
 * encryption and decryption to Security, adding overloads that also pass two int positions through
 * unchanged.
 */
package com.braravik.commons;

import com.braravik.security.Security;

import java.io.InputStream;
import java.io.OutputStream;

public class GebZ extends Encrypt {
	protected static GebZ encrypt;

	private GebZ() {
		super();
	}
	
	public static GebZ getInstance() {
		// The instance is built by the first call that finds the field null and is reused by later
		// calls.
		if(encrypt == null) {
			encrypt = new GebZ();
		}
		return encrypt;
	}

	@Override
	public void encryptData(String pwd, InputStream original, OutputStream cryptograph) {
		Security.dataEncrypt(pwd, original, cryptograph);
	}
	
	public void encryptData(String pwd, int pos, InputStream original, int bpos, OutputStream cryptograph) {
		Security.dataEncrypt(pwd, pos, original, bpos, cryptograph);
	}

	@Override
	public void decryptData(String pwd, InputStream cryptograph, OutputStream decryptograph) {
		Security.dataUncrypt(pwd, cryptograph, decryptograph);
	}
	
	public void decryptData(String pwd, int pos, InputStream cryptograph, int bpos, OutputStream decryptograph) {
		Security.dataUncrypt(pwd, pos, cryptograph, bpos, decryptograph);
	}

}
