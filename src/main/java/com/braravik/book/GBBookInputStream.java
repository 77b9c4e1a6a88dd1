package com.braravik.book;

import com.braravik.security.Security;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 图书读取 输入流
 * <p>
 * 重写了输入流 {@code read} 方法
 *
 * @see ZipInputStream
 */
public final class GBBookInputStream extends ZipInputStream {

    /**
     * 密钥
     */
    private String key = null;

    /**
     * 密钥跳过长度
     */
    private long skip = -1;

    /**
     * 记录读取的位数
     */
    private long nowPos = -1;

    /**
     * 图书读取 输入流构造函数
     *
     * @param key  密钥
     * @param skip 密钥跳过长度
     * @param in   输入流
     */
    public GBBookInputStream(String key, int skip, InputStream in) throws IOException {
        super(in);
        /** 密钥 */
        this.key = key;
        /** 密钥跳过长度 */
        this.skip = skip;
        /** 密钥跳过长度过大时，改用缓冲区大小 */
        if (this.skip >= 1000) this.skip = Security.bufferSize();
    }

    /**
     * 重置（在 super.getNextEntry 之后：它关闭上一条目时会调用 closeEntry）
     */
    @Override
    public ZipEntry getNextEntry() throws IOException {
        ZipEntry entry = super.getNextEntry();
        nowPos = 0;
        return entry;
    }

    /**
     * 重置
     */
    @Override
    public void closeEntry() throws IOException {
        super.closeEntry();
        nowPos = -1;
    }

    /**
     * 输入流读取
     * <p>
     * 利用异或原理保护资源
     *
     * @param b   输入字节
     * @param off 定位初始值
     * @param len 读取字节长度
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if ((len = super.read(b, off, len)) != -1) {
            uncryptByte(b, off, len);
            nowPos += len;
        }
        return len;
    }

    /**
     * 处理流程
     *
     * @param b 输入字节
     */
    private byte[] uncryptByte(byte[] b) {
        /** 当前读取位数 */
        long pos = nowPos;
        /** 密钥跳过长度 */
        long skip = this.skip;
        /** 密钥字节数组 */
        byte[] keys = key.getBytes();

        /** 计算当前已经读取位数 */
        long tmpPos = pos % (skip + Security.bufferSize());
        int keyPos = -1; //byte[]--keys 下标
        if (tmpPos >= skip) {
            tmpPos -= skip; //超过skip 从tmpPos中减掉
            keyPos = 0;
            if (tmpPos % keys.length > 0 && tmpPos % keys.length < keys.length)
                keyPos = (int) (tmpPos % keys.length);
        }

        for (int i = 0; i < b.length; i++) {
            if (keyPos >= 0) {
                //密钥字符 '0' 不参与异或
                if (keys[keyPos] != '0') b[i] ^= keys[keyPos];

                ++keyPos;
                if (keyPos == keys.length) keyPos = 0;
            }

            ++tmpPos;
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
     * 处理流程
     *
     * @param b   输入字节
     * @param off 定位初始值
     * @param len 读取字节长度
     */
    private byte[] uncryptByte(byte[] b, int off, int len) {
        byte[] tmpB = new byte[len];
        for (int i = 0; i < tmpB.length; i++) tmpB[i] = b[off + i];
        tmpB = uncryptByte(tmpB);
        for (int i = 0; i < tmpB.length; i++)
            b[off + i] = tmpB[i];
        return b;
    }

    /**
     * 输入流 skip
     *
     * @param n 跳过字节数
     * @return 实际跳过长度
     */
    @Override
    public long skip(long n) throws IOException {
        long skipped = -1;
        long pos = nowPos;
        if ((skipped = super.skip(n)) != -1) {
            nowPos = pos + skipped;
        }
        return skipped;
    }

}
