/*
 * Zip output stream that XOR-encrypts entry bytes with a repeating key. Within each entry, bytes
 * alternate between a plain run of skip bytes and an encrypted run of Security.bufferSize() bytes.
 * nowPos tracks the position within the current entry; putNextEntry sets it to 0, closeEntry
 * clears it, and write advances it. For example, with skip 2 and key "a0b", bytes 0 and 1 are
 * written unchanged, byte 2 is XORed with 'a', byte 3 is left as is, and byte 4 is XORed with 'b'.
 */
package com.braravik.book;

import com.braravik.security.Security;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 图书打包 输出流
 * <p>
 * 重写了输出流 {@code write} 方法
 *
 * @see ZipOutputStream
 */
public final class GBBookOutputStream extends ZipOutputStream {

    /**
     * 密钥
     */
    private String key = null;

    /**
     * 密钥跳过长度
     */
    private long skip = -1;

    /**
     * 当前条目名称
     */
    private String name = null;

    /**
     * 记录写入的位数
     */
    private long nowPos = -1;

    /**
     * 文件锁
     */
    private FileLock lock = null;

    /**
     * 版本ID
     */
    private int versionCode;

    /**
     * 图书打包 输出流构造函数
     *
     * @param key 密钥
     */
    public GBBookOutputStream(String key, OutputStream out, int versionCode, String versionName) throws IOException {
        super(out);
        // Only the constructor checks the key; setKey replaces it without a check.
        if (key == null || key.equals(""))
            throw new IllegalArgumentException("Illegal Argument");
        /** 密钥 */
        this.key = key;
        /** 限制同时打开 */
        if (out instanceof FileOutputStream) {
            // tryLock returns null when another program holds the lock, and writing then continues
            // without one.
            lock = ((FileOutputStream) out).getChannel().tryLock();
        }
        /** 图书版本号 */
        this.versionCode = versionCode;
    }

    /**
     * 设置密钥和密钥跳过长度
     */
    protected void setKey(String key, long skip) {
        /** 密钥 */
        this.key = key;
        /** 密钥跳过长度 */
        this.skip = skip;
        /** 密钥跳过长度过大时，改用缓冲区大小 */
        if (this.skip >= 1000) this.skip = Security.bufferSize();
    }

    /**
     * 重置
     */
    @Override
    public void putNextEntry(ZipEntry e) throws IOException {
        super.putNextEntry(e);
        // The entry name decides in encryptByte whether the entry is encrypted.
        name = e.getName();
        nowPos = 0;
    }

    /**
     * 重置
     */
    @Override
    public void closeEntry() throws IOException {
        super.closeEntry();
        name = null;
        nowPos = -1;
    }

    /**
     * 输出流
     * <p>
     * 利用异或原理保护资源
     *
     * @param b   输出字节
     * @param off 定位初始值
     * @param len 写入字节长度
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // An empty array is refused even when len is 0.
        if (b == null || b.length <= 0) throw new NullPointerException("");
        if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException("");

        // Encrypting a clone leaves the caller's array unchanged. nowPos advances by len even when
        // the bytes were passed through unencrypted.
        super.write(encryptByte(b.clone(), off, len), off, len);
        nowPos += len;
    }

    /**
     * 处理流程
     *
     * @param b   输入字节
     * @param off 定位初始值
     * @param len 读取字节长度
     */
    private byte[] encryptByte(byte[] b, int off, int len) {
        // For books at the default version code, .jpg or .jpeg entries (matched case-sensitively)
        // and bytes written outside any entry stay plain. Books at other versions are encrypted
        // throughout.
        if ((versionCode == GBBook.VERSION_CODE) && (name == null || name.endsWith(".jpg") || name.endsWith(".jpeg")))
            return b;
        // The slice is copied out because the per-byte routine works from index 0 of its array.
        byte[] tmpB = new byte[len];
        for (int i = 0; i < tmpB.length; i++) tmpB[i] = b[off + i];
        tmpB = encryptByte(tmpB);
        for (int i = 0; i < tmpB.length; i++)
            b[off + i] = tmpB[i];
        return b;
    }

    /**
     * 处理流程
     *
     * @param b 输入字节
     */
    private byte[] encryptByte(byte[] b) {
        /** 当前写入位数 */
        long pos = nowPos;
        /** 密钥跳过长度 */
        long skip = this.skip;
        /** 密钥字节数组 */
        byte[] keys = key.getBytes();

        /** 计算当前已经写入位数 */
        long tmpPos = pos % (skip + Security.bufferSize());
        int keyPos = -1;
        // A position inside the encrypted run gets its key index from its offset into that run, so
        // split writes continue the same key sequence.
        if (tmpPos >= skip) {
            tmpPos -= skip;
            keyPos = 0;
            if (tmpPos % keys.length > 0 && tmpPos % keys.length < keys.length)
                keyPos = (int) (tmpPos % keys.length);
        }

        for (int i = 0; i < b.length; i++) {
            if (keyPos >= 0) {
                // Key bytes equal to the character '0' leave the data byte unchanged.
                if (keys[keyPos] != '0') b[i] ^= keys[keyPos];

                ++keyPos;
                if (keyPos == keys.length) keyPos = 0;
            }

            ++tmpPos;
            // At the end of a plain run, the encrypted run starts from key index 0. At the end of
            // an encrypted run, the stream switches back to plain bytes.
            if (keyPos < 0 && tmpPos == skip) {
                tmpPos = 0;
                keyPos = 0;
            } else if (tmpPos == Security.bufferSize()) {
                tmpPos = 0;
                keyPos = -1;
            }
        }

        return b;
    }

    /**
     * 关闭输出流
     */
    @Override
    public void close() throws IOException {
        // The lock is released before super.close closes the underlying file.
        if (lock != null) this.lock.release();
        super.close();
    }

}
