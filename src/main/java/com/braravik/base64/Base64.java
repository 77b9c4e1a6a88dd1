/*
 * Base64 encoding and decoding of strings, done natively through the library that Braravik loads.
 */
package com.braravik.base64;

import com.braravik.Braravik;

public class Base64 extends Braravik {
	public static native String encodeBase64(String data);

	public static native String decodeBase64(String data);
}
