/*
 * Encrypts or decrypts streams by XORing each block with the password bytes, cycling through the
 * key and restarting it at every block. Because XOR undoes itself, the decrypting overloads just
 * call the encrypting one. The block length comes from native bufferSize, and the string variants
 * are native.
 */
package com.braravik.security;

import com.braravik.Braravik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class Security extends Braravik{

	/**
	 * Single shared instance; the private constructor stops other instances being made.
	 */
	public final static Security SECURITY = new Security();
	
	private Security(){}

	public static native int bufferSize();

	public native static String dataEncrypt(String pwd, String data);

	public native static String dataUncrypt(String pwd, String data);
	public static void dataEncrypt(String pwd, InputStream original, OutputStream cryptograph){
		dataEncrypt(pwd, 0, original, bufferSize(), cryptograph);
	}
	public static void dataEncrypt(String pwd, int pos, InputStream original, int bpos, OutputStream cryptograph){
		// An empty password also fails here, with NullPointerException.
		if(pwd == null || pwd.equals("") || original == null || cryptograph == null)throw new NullPointerException("参数不能为空！");
		try {
			if(pos < 0)pos = 0;
			if(bpos >= 1000)bpos = bufferSize();
			int tmpBPos = bpos;
			int len = 0;
			byte[] pwdBytes = pwd.getBytes();
			// Each pass fills a whole block through readNBytes unless the stream ends, so len is
			// short only on the last block.
			for( byte[] b = new byte[bpos]; (len = original.read(b)) != -1; b = new byte[bpos]){
				len += original.readNBytes(b, len, b.length - len);
				if(tmpBPos == bufferSize() || b.length == bufferSize()){
					for(int i = 0; i < b.length; i++){
						// With a three-byte key and pos 0, block byte i is XORed with key byte i
						// mod 3; a key byte equal to 0x30 leaves the data byte unchanged.
						if(pwdBytes[pos] != 0x30)b[i] ^= pwdBytes[pos];
						if(++pos == pwdBytes.length )pos = 0;
					}
				}
				cryptograph.write(b, 0, len);
				// The key restarts for every block, so the caller's pos only affects the first
				// one.
				pos = 0;
				bpos = bufferSize();
				if(len != tmpBPos)bpos = tmpBPos;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void dataUncrypt(String pwd, InputStream cryptograph, OutputStream decryptograph){
		dataUncrypt(pwd, 0, cryptograph, bufferSize(), decryptograph);
	}
	public static void dataUncrypt(String pwd, int pos, InputStream cryptograph, int bpos, OutputStream decryptograph){
		dataEncrypt(pwd, pos, cryptograph, bpos, decryptograph);
	}
	
}
