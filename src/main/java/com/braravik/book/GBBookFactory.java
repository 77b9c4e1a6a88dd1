/*
 * Creates and opens book files that are zip archives whose entries are XOR-encrypted by
 * GBBookOutputStream. createGBBook first writes the book properties as the _SUPPORT entry under a
 * stream key from generatePriKey, then switches the stream to a content key derived from those
 * properties, so every later putGBBook entry uses the content key. The caller must finish with
 * closeGBBook to complete the archive and release the file lock. openGBBook with a key repeats the
 * same derivation in the same order to read the properties and then set the content key.
 */
package com.braravik.book;

import com.braravik.Braravik;
import com.braravik.entity.SecretKey;
import com.braravik.exception.GBBookException;
import com.braravik.md5.Md5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;

/**
 * 图书访问管理类
 * <p>
 * 对图书文件的打开、创建进行统一管理。
 */
public final class GBBookFactory extends Braravik {

    /**
     * 图书基本信息的配置文件名
     */
    protected static final String _SUPPORT = "META-INF/cliff-support.xml";

    /**
     * 图书内容的默认文件名
     */
    protected static final String _DEFAULT = "META-INF/cliff-content.db";

    /**
     * 图书 {@link GBBook#versionCode} 字段的配置名称
     */
    protected static final String VERSION_CODE = "versionCode";

    /**
     * 图书 {@link GBBook#versionName} 字段的配置名称
     */
    protected static final String VERSION_NAME = "versionName";


    /**
     * 密钥
     */
    private SecretKey secretKey = null;

    /**
     * 图书打包 输出流
     */
    private GBBookOutputStream out = null;


    /**
     * 私有构造函数。
     * <p>
     * 禁止漫天使用构造函数，请使用 {@code GBBookFactory.createGBBook}、{@code GBBookFactory.openGBBook}
     */
    private GBBookFactory() {
    }

    /**
     * 默认的构造函数。
     * <p>
     * 注意密钥的重要性，密钥的泄露是非常危险的，它决定了图书的安全性。
     */
    private GBBookFactory(SecretKey secretKey) {
        // Rejecting null here means generatePriKey and the native key methods never receive a null
        // key object.
        if (secretKey == null) throw new NullPointerException("\u5bc6\u94a5\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        this.secretKey = secretKey;
    }

    /**
     * 获取密钥
     * <p>
     * 类型为 4 的密钥直接使用，其余类型转换为 UUID 字符串
     */
    private String generatePriKey() {
        // Keys of any other type are turned into a name-based UUID string built from the bytes of
        // the generated key, so the stream key always has the 36-character UUID form.
        if (secretKey.getType() == 4)
            return generateKey(secretKey);
        else
            return UUID.nameUUIDFromBytes(generateKey(secretKey).getBytes()).toString();
    }

    /**
     * 新建图书
     *
     * @param secretKey 密钥（非常重要！）
     * @param bookPath  图书路径
     * @param bookData  图书基本信息
     * @return 图书写入流
     */
    public static GBBookFactory createGBBook(SecretKey secretKey, String bookPath, Map<String, String> bookData, int versionCode, String versionName) {
        final GBBookFactory factory = new GBBookFactory(secretKey);
        final File book = new File(bookPath);
        // A directory path is refused, and an existing regular file at the path is deleted so the
        // archive starts empty.
        if (book == null || book.isDirectory())
            throw new GBBookException("\u521b\u5efa\u5931\u8d25\uff0c\u56fe\u4e66\u6587\u4ef6\u5df2\u5b58\u5728\uff01");
        if (book.exists()) book.delete();
        try {
            /** 图书基本信息的配置文件 */
            final Properties prop = new Properties();
            // The caller's entries go in first, so the two version values put next override any
            // entries with the same names. Properties rejects null keys or values with a
            // NullPointerException, which is not caught here.
            prop.putAll(bookData);
            prop.put(GBBookFactory.VERSION_CODE, String.valueOf(versionCode));
            prop.put(GBBookFactory.VERSION_NAME, versionName);
            /** 读取图书基本信息的配置文件，用于获取图书内容文件密钥 */
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            prop.store(out, null);
            out.flush();
            out.close();
            // The properties entry is written while the stream still holds the generatePriKey key
            // and its initial skip; setKey runs only after that entry is closed. openGBBook
            // depends on this order.
            factory.out = new GBBookOutputStream(factory.generatePriKey(), new FileOutputStream(book), versionCode, versionName);
            // ByteArrayOutputStream keeps its bytes after close, so the stored properties can
            // still be read back here.
            final InputStream in = new ByteArrayInputStream(out.toByteArray());
            factory.putGBBook(in, _SUPPORT);
            in.close();
            /** 获取图书密钥 */
            String key = factory.generateKey(prop);
            long skip = factory.generateSkip(secretKey);
            key = Md5.toMd5(key, 128);
            factory.out.setKey(key, skip);
        } catch (IOException e) {
            throw new GBBookException(e.toString());
        }
        // The returned factory keeps the archive open for further putGBBook calls until
        // closeGBBook.
        return factory;
    }

    /**
     * 新建默认版本图书
     *
     * @param secretKey 密钥（非常重要！）
     * @param bookPath  图书路径
     * @param bookData  图书基本信息
     * @return 图书写入流
     */
    public static GBBookFactory createGBBook(SecretKey secretKey, String bookPath, Map<String, String> bookData) {
        return createGBBook(secretKey, bookPath, bookData, GBBook.VERSION_CODE, GBBook.VERSION_NAME);
    }

    /**
     * 将输入流内容作为一个条目写入 {@code GBBook} 文件。
     *
     * @param in   输入流
     * @param name 文件名称
     */
    public void putGBBook(InputStream in, String name) throws IOException {
        // Reading the first chunk before opening the entry means empty input throws IOException
        // without leaving an empty entry in the archive.
        byte[] buff = new byte[51200];
        int len = -1;
        if ((len = in.read(buff)) == -1)
            throw new IOException("\u53c2\u6570\u9519\u8bef\uff0c\u65e0\u6cd5\u8bfb\u53d6{InputStream}\u53c2\u6570\u5185\u5bb9\u3002");
        try {
            // Reusing a name already written makes ZipOutputStream throw a ZipException.
            out.putNextEntry(new ZipEntry(name));
            // Each chunk passes through GBBookOutputStream.write, which encrypts a copy based on
            // the entry's running position.
            out.write(buff, 0, len);
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            // Closing the entry resets the stream position, so the next entry's key pattern starts
            // again at byte 0.
            out.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 打包流程
     *
     * @param in   输入流
     * @param name 文件名称
     */
    public void putGBBook(FileInputStream in, String name) throws IOException {
        try {
            // The cast selects the InputStream overload; without it, this call would resolve to
            // this method itself and recurse endlessly.
            putGBBook((InputStream) in, name);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 打包流程
     *
     * @param file 图书内容文件
     */
    public void putGBBook(File file) throws IOException {
        try {
            final InputStream in = new FileInputStream(file);
            // Content always goes to the fixed _DEFAULT name, so a second call on the same factory
            // hits the duplicate-entry error.
            putGBBook(in, _DEFAULT);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 关闭图书
     * <p>
     * 对应打开的图书文件，执行关闭操作。
     */
    public void closeGBBook() {
        try {
            // Closing releases the file lock and writes the zip central directory; before this,
            // the file is not a complete archive.
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new GBBookException(e.toString());
        }
    }

    /**
     * 打开图书（不使用密钥）
     *
     * @param bookPath 图书文件
     */
    public static GBBook openGBBook(String bookPath) {
        final File book = new File(bookPath);
        // Path errors throw GBBookException, while an IOException from GBBook is turned into a
        // null return.
        if (book == null || book.isDirectory() || !book.exists())
            throw new GBBookException("\u6253\u5f00\u6587\u4ef6\u5931\u8d25\uff0c\u4e0d\u662f\u6709\u6548\u7684\u6587\u4ef6\u8def\u5f84\u3002");
        try {
            return new GBBook(book);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 打开图书
     *
     * @param secretKey 密钥（非常重要！）
     * @param bookPath  图书文件
     */
    public static GBBook openGBBook(SecretKey secretKey, String bookPath) {
        // The key is checked before the path, so a null key throws NullPointerException even for a
        // bad path.
        final GBBookFactory factory = new GBBookFactory(secretKey);
        final File book = new File(bookPath);
        if (book == null || book.isDirectory() || !book.exists())
            throw new GBBookException("\u6253\u5f00\u6587\u4ef6\u5931\u8d25\uff0c\u4e0d\u662f\u6709\u6548\u7684\u6587\u4ef6\u8def\u5f84\u3002");
        try {
            /** 打开图书文件 */
            GBBook gbBook = new GBBook(factory.generatePriKey(), book);
            /** 读取图书基本信息的配置文件，用于获取图书内容文件密钥 */
            Properties prop = gbBook.readGBConfig(_SUPPORT);
            // A book lacking any of these four properties is refused, even though createGBBook
            // does not require them.
            if (prop == null || !prop.containsKey("accountId") || !prop.containsKey("ssid")
                    || !prop.containsKey("libraryId") || !prop.containsKey("bookId"))
                throw new GBBookException("\u6253\u5f00\u6587\u4ef6\u5931\u8d25\uff0c\u4e0d\u662f\u6709\u6548\u7684\u56fe\u4e66\u3002");
            // A missing versionCode falls back to the default. A non-numeric value throws
            // NumberFormatException, which is not caught.
            gbBook.versionCode = Integer.parseInt(prop.getProperty(VERSION_CODE, String.valueOf(GBBook.VERSION_CODE)));
            gbBook.versionName = prop.getProperty(VERSION_NAME, GBBook.VERSION_NAME);
            /** 获取图书密钥 */
            String key = factory.generateKey(prop);
            long skip = factory.generateSkip(secretKey);
            key = Md5.toMd5(key, 128);
            // This mirrors createGBBook's setKey step, so reading uses the same key and skip as
            // writing.
            gbBook.setKey(key, skip);
            return gbBook;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取图书密钥
     *
     * @param prop 图书基本信息
     * @return 返回密钥
     */
    private native String generateKey(Properties prop);

    /**
     * 获取图书密钥
     *
     * @param secretKey 密钥对象
     * @return 返回密钥
     */
    private native String generateKey(SecretKey secretKey);

    /**
     * 获取图书密钥跳过长度
     *
     * @param secretKey 密钥对象
     * @return 返回密钥跳过长度
     */
    private native int generateSkip(SecretKey secretKey);

}
