/*
 * Writes a new, locked file in the layout SecurityInputStream reads: repeating periods of skPos
 * bytes copied as they are, then Security.bufferSize() bytes XORed with the key from index 0, with
 * positions whose key byte is 0x30 left unchanged. write clones the caller's array, transforms
 * only the requested range using the channel position as its place in the period, and writes that
 * range there.
 */
package com.braravik.io;

import com.braravik.security.Security;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class SecurityOutputStream extends OutputStream {
	private String key = null;
	private int skPos = -1;
	private FileChannel file = null;
	private FileLock lock = null;
	
	/**
	 * Needs a non-empty key and a file that does not exist yet; parent directories and the file
	 * are created, and failure of either rejects the argument.
	 */
	public SecurityOutputStream(String key, int skPos, File file) throws IOException {
		super();
		/* 初始化用户秘钥相关，判断参数是否合法 */
		if( key == null || key.equals("") || file == null || 
				file.exists() || (! file.getAbsoluteFile().getParentFile().exists() && ! file.getAbsoluteFile().getParentFile().mkdirs()) || !file.createNewFile()) {
			throw new IllegalArgumentException("Illegal Argument");
		}
		this.key = key;
		this.skPos = skPos;
		if(this.skPos >= 1000) {
			this.skPos = Security.bufferSize();
		}
		
		this.file = new RandomAccessFile(file, "rw").getChannel();
		// A null lock from tryLock means another program holds it; close then skips the release.
		lock = this.file.tryLock();
	}

	@Override
	public void write(int b) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = (byte)(b & 0xff);
		write(buf, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if( b == null || b.length <= 0) {
			throw new NullPointerException("");
		}
		if( off < 0 || len < 0 || len > b.length - off ) {
			throw new IndexOutOfBoundsException("");
		}
		file.write(ByteBuffer.wrap(encryptByte(b.clone(), off, len), off, len));
	}
	
	private byte[] encryptByte(byte[] b) throws IOException {
		// The position before writing decides the phase: with skPos 2 and a buffer size of 4 the
		// period is 6, so a write at position 6 starts in the plain run and keyPos stays -1 for
		// two bytes.
		long pos = file.position();
		long skPos = this.skPos;
		byte[] keys = key.getBytes();
		
		long tmpPos = pos % (skPos + Security.bufferSize());
		int keyPos = -1;
		if( tmpPos >= skPos ) {
			tmpPos -= skPos;
			keyPos = 0;
			if(tmpPos % keys.length > 0 && tmpPos % keys.length < keys.length) {
				keyPos = (int)(tmpPos % keys.length);
			}
		}
		for (int i = 0; i < b.length; i++) {
			if( keyPos >= 0 ) {
				if(keys[keyPos] != 0x30) b[i] = (byte)(b[i] ^ keys[keyPos]);
				keyPos += 1;
				if(keyPos == keys.length){
					keyPos = 0;
				}
			}
			tmpPos += 1;
			if( keyPos < 0 && tmpPos == skPos ) {
				tmpPos = 0;
				keyPos = 0;
			} else if(tmpPos == Security.bufferSize()) {
				tmpPos = 0;
				keyPos = -1;
			}
		}
		return b;
	}
	
	private byte[] encryptByte(byte[] b, int off, int len) throws IOException {
		byte[] tmpB = new byte[len];
		for (int i = 0; i < tmpB.length; i++) {
			tmpB[i] = b[off + i];
		}
		tmpB = encryptByte(tmpB);
		for (int i = 0; i < tmpB.length; i++) {
			b[off + i] = tmpB[i];
		}
		return b;
	}
	
	@Override
	public void flush() throws IOException {
		super.flush();
		if(file != null) {
			file.force(true);
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		if(lock != null) {
			lock.release();
		}
		if(file != null) {
			file.close();
		}
	}
}
