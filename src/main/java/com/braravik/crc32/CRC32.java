/*
 * Computes CRC-32 checksums with java.util.zip: instances accumulate bytes through update and
 * report the value as a number or as uppercase hex, while the static helpers read a whole file and
 * turn any failure into -1 or null.
 */
package com.braravik.crc32;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.CheckedInputStream;

public class CRC32 {
	private java.util.zip.CRC32 crc32;

	public CRC32() {
		super();
		crc32 = new java.util.zip.CRC32();
	}

	public void reset() {
		crc32.reset();
	}

	public void update(byte[] b, int off, int len) {
		crc32.update(b, off, len);
	}

	public long getValue() {
		return crc32.getValue();
	}

	public String getCode(){
		// Hex carries no leading zeros, so a value of 0x0000ABCD yields "ABCD".
		return Long.toHexString(getValue()).toUpperCase(Locale.getDefault());
	}
	
	@Deprecated
	public static long doChecksum(String pathname) {
		if(pathname == null || pathname.equals("")) {
			return -1;
		} else {
			File file = new File(pathname);
			return doChecksum(file);
		}
	}

	@Deprecated
	public static long doChecksum(File file) {
		if(file == null) return -1;
		if(!file.exists()) return -1;
		if(file.isDirectory()) return -1;

		CheckedInputStream in = null;
		long value = -1;
		try {
			in = new CheckedInputStream(new FileInputStream(file), new java.util.zip.CRC32());
			byte[] b = new byte[128];
			// The file is read to its end only so the checked stream feeds every byte to the
			// checksum; the bytes themselves are discarded.
			while(in.read(b) != -1) {
			}
			value = in.getChecksum().getValue();
			// A genuine zero checksum is also reported as -1, so callers cannot tell it from a
			// failure.
			if(value <= 0) {
				value = -1;
			}
		} catch(IOException e) {
			value = -1;
			e.printStackTrace();
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static String toCRC32(File file){
		long checksum = doChecksum(file);
		String crc32 = null;
		// Every failure case from doChecksum, including a zero checksum, leaves the result null.
		if (checksum > 0) {
			crc32 = Long.toHexString(checksum).toUpperCase(Locale.getDefault());
		}
		return crc32;
	}
}
