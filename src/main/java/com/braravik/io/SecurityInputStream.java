/*
 * Reads a file and undoes a periodic partial XOR: the file is split into repeating periods of
 * skPos plain bytes followed by Security.bufferSize() key-mixed bytes, with the key restarting at
 * index 0 in each mixed run. read records the channel position so uncryptByte can find where in
 * the period the first byte falls, matching the layout SecurityOutputStream writes.
 */
package com.braravik.io;

import com.braravik.security.Security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class SecurityInputStream extends InputStream {
	private String key = null;
	private long skPos = -1;
	private FileChannel file = null;
	private long nowPos = -1;
	
	public SecurityInputStream(String key, int skPos, File file) throws IOException {
		super();
		/* 初始化用户秘钥相关，判断参数是否合法 */
		if(file == null || !file.exists() || file.isDirectory()) {
			throw new IllegalArgumentException("Illegal Argument");
		}
		this.key = key;
		this.skPos = skPos;
		// A large skPos makes the plain run as long as the mixed run.
		if(this.skPos >= 1000) {
			this.skPos = Security.bufferSize();
		}

		
		this.file = new RandomAccessFile(file, "r").getChannel();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return (read(b, 0, 1) == -1) ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(b == null || b.length <= 0) {
			throw new NullPointerException("");
		}
		if(off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException("");
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate(len);
		nowPos = file.position();
		if((len = file.read(byteBuffer)) != -1) {
			byte[] tmpB = uncryptByte(byteBuffer.array());
			for(int i = 0; i < tmpB.length; i++) {
				b[off + i] = tmpB[i];
			}
			return len;
		} else {
			return len;
		}
	}

	private byte[] uncryptByte(byte[] b) throws IOException {
		long pos = nowPos;
		long skPos = this.skPos;
		byte[] keys = key.getBytes();

		// With skPos 2, a buffer size of 4 and a 3-byte key, the period is 6; position 9 gives 3,
		// which is past the plain run, so tmpPos becomes 1 and keyPos 1.
		long tmpPos = pos % (skPos + Security.bufferSize());
		int keyPos = -1;
		if( tmpPos >= skPos ) {
			tmpPos -= skPos;
			keyPos = 0;
			if(tmpPos % keys.length > 0 && tmpPos % keys.length < keys.length) {
				keyPos = (int)(tmpPos % keys.length);
			}
		}
		for(int i = 0; i < b.length; i++) {
			if( keyPos >= 0 ) {
				// A key byte equal to 0x30 leaves the data byte as it is but still advances the
				// key index.
				if(keys[keyPos] != 0x30) b[i] = (byte)(b[i] ^ keys[keyPos]);
				keyPos += 1;
				if(keyPos == keys.length) {
					keyPos = 0;
				}
			}
			tmpPos += 1;
			// tmpPos counts within the current run: reaching skPos ends a plain run, and reaching
			// the buffer size ends a mixed one.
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

	@Override
	public long skip(long n) throws IOException {
		long skip = -1;
		if((skip = super.skip(n)) != -1) {
			nowPos += skip;
		}
		return skip;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if(file != null) {
			file.close();
		}
	}
}
