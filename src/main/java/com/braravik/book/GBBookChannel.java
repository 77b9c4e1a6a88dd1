/*
 * Seekable reader over a cache file through a FileChannel. read fills the caller's buffer, then
 * rewrites the bytes just read with the same skip and key XOR as GBBookByteBuffer, starting from
 * the channel position before the read. .jpg and .jpeg entries pass through unchanged when the
 * book's versionCode equals VERSION_CODE. Instances come from GBBook.getFileChannel; close closes
 * the channel and deletes the file when isClear is set.
 */
package com.braravik.book;

import com.braravik.security.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class GBBookChannel {
	private GBBook book = null;
	private String name = null;
	private File file = null;
	private FileChannel channel = null;

	/** 加密钥匙 */
	private String key = null;
	/** 加解密替换 */
	private long skip = -1;

	/**
	 * 
	 * @param book
	 * @param name
	 * @param file
	 * @param key
	 * @param skip
	 * @throws IOException
	 */
	protected GBBookChannel(GBBook book, String name, File file, String key, long skip) throws IOException {
		this.book = book;
		this.name = name;
		this.file = file;
		channel = new FileInputStream(file).getChannel();
		this.key = key;
		this.skip = skip;
	}

	public int read(ByteBuffer dst) throws IOException {
		int rs;
		if (null == channel) {
			throw new NullPointerException("");
		}
		// Captured before reading, so the XOR lines up with the file offset of the first byte
		// placed in dst; seeking with position() shifts it accordingly.
		this.nowPos = this.channel.position();
		if ((rs = this.channel.read(dst)) != -1) {
			if (book.versionCode == GBBook.VERSION_CODE && (name == null || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
				// 对于图片不做处理
				return rs;
			}

			byte[] tmpB = new byte[rs];
			// Steps back over the rs bytes just written, marks that spot, copies them out, resets
			// and overwrites them transformed, so dst ends where the read left it. For example, a
			// buffer at position 10 that receives 6 bytes is at 16; the mark goes at 10, bytes
			// 10..15 are rewritten, and the position ends at 16 again.
			dst.position(dst.position() - rs).mark();
			dst.get(tmpB).reset();
			dst.put(readBytes(tmpB));
		}
		return rs;
	}

	public FileChannel position(long newPosition) throws IOException {
		return this.channel.position(newPosition);
	}

	/**
	 * Reports the file's length instead of asking the channel.
	 */
	public long size() throws IOException {
		return file.length();
	}

	public void close() throws IOException {
		if (null != channel) {
			this.channel.close();
			this.channel = null;
		}
		if (book.isClear) {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	private long nowPos = -1;

	/**
	 * Same transform as GBBookByteBuffer.readBytes: the offset within a skip + bsize cycle decides
	 * whether a byte stays plain or is XORed, and the key index advances only across encrypted
	 * bytes.
	 */
	private byte[] readBytes(byte[] buff) {
		long pos = nowPos;
		long skip = this.skip;

		byte[] keys = key.getBytes();
		long bsize = Security.bufferSize();
		int keyPos = -1;
		long tmpPos = pos % (skip + bsize);

		if (tmpPos >= skip) {
			tmpPos -= skip;
			keyPos = 0;
			if ((tmpPos % keys.length) > 0 && (tmpPos % keys.length) < keys.length) {
				keyPos = (int) (tmpPos % keys.length);
			}
		}

		for (int i = 0; i < buff.length; i++) {
			if (keyPos >= 0) {
				if (keys[keyPos] != '0') {
					buff[i] ^= keys[keyPos];
				}
				keyPos++;
				if (keyPos == keys.length) {
					keyPos = 0;
				}
			}
			tmpPos++;
			// Moving from plain to encrypted resets the counter to 0, and after bsize encrypted
			// bytes the next skip bytes are plain again. With skip 3 and bsize 5, offsets 0–2 are
			// plain, 3–7 encrypted and 8–10 plain.
			if (keyPos < 0 && tmpPos == skip) {
				tmpPos = 0;
				keyPos = 0;
			} else if (tmpPos == bsize) {
				tmpPos = 0;
				keyPos = -1;
			}
		}

		return buff;
	}
}
