/*
 * A ZipFile for book archives that serves each entry through a cache file and a decrypting stream.
 * getInputStream copies an entry once into cachePath and wraps that file in GBBookFileInputStream,
 * which passes every read through the native readBytes. getByteBuffer, getFileChannel and file
 * accept only such streams and reuse their cache file. When isClear is set, closing a stream,
 * buffer or channel deletes its cache file. Each stream copies key and skip when it is created, so
 * setKey must come before opening entries.
 */
package com.braravik.book;

import com.braravik.security.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 图书对象类<br>
 * 2.0 版本之后读取图书函数<br>
 */
public final class GBBook extends ZipFile {

	/** 版本码 */
	protected final static int VERSION_CODE = 2;

	/** 当前版本名称 */
	protected final static String VERSION_NAME = "2.0.20150618";

	/** 当前版本号 */
	protected int versionCode = -1;

	/** 当前版本名 */
	protected String versionName = "";

	/** 缓存路径 */
	protected String cachePath = null;

	/** 读取完成后，是否删除临时文件 */
	protected boolean isClear = true;

	/** 加密钥匙 */
	private String key = null;

	/** 加解密替换 */
	private long skip = -1;

	/**
	 * ZipFile 初始化
	 * 
	 * @param file
	 * @throws IOException
	 */
	protected GBBook(File file) throws IOException {
		super(file);
		// By default the cache folder is the archive's own directory.
		this.cachePath = file.getAbsoluteFile().getParent();
	}

	/**
	 * 
	 * GBBook 初始化
	 * 
	 * @param key
	 * @param file
	 * @throws IOException
	 */
	protected GBBook(String key, File file) throws IOException {
		this(file);
		this.key = key;
	}

	/**
	 * 临时缓存路径 默认读取结束后 删除
	 * 
	 * @param cachePath
	 */
	public void setCachePath(String cachePath) {
		// Same as the two-argument form, with deletion after reading turned on.
		this.setCachePath(cachePath, true);
	}

	/**
	 * 临时缓存路径
	 * 
	 * @param cachePath
	 * @param isClear
	 *            读取结束后是否删除
	 */
	public void setCachePath(String cachePath, boolean isClear) {
		this.cachePath = cachePath;
		this.isClear = isClear;
	}

	/**
	 * 设定
	 * 
	 * @param key
	 * @param skip
	 */
	protected void setKey(String key, long skip) {
		this.key = key;
		this.skip = skip;
		// A skip of 1000 or more is replaced by Security.bufferSize(); smaller values, negatives
		// included, are kept as given.
		if (this.skip >= 1000) {
			this.skip = Security.bufferSize();
		}
	}

	/**
	 * 读取配置参数
	 * 
	 * @return
	 */
	protected Properties readGBConfig(String cliffPath) {
		// Returns null when the entry is absent, but an empty Properties when loading hits an
		// IOException.
		InputStream in = null;
		Properties cliff = new Properties();
		try {
			// 解析 图书加密配置文件
			in = read(cliffPath);
			if (in == null) {
				return null;
			}
			// in is the decrypting stream from read, so the properties are parsed from transformed
			// bytes; closing it also deletes its cache file when isClear is set.
			cliff.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cliff;
	}

	@Override
	public ZipEntry getEntry(String name) {
		// Tries an exact lookup first. On a miss, backslashes become slashes in both the requested
		// name and each file entry's name, so a\b.txt finds a/b.txt. Directory entries are never
		// matched by this fallback.
		ZipEntry tmp = super.getEntry(name);
		if (tmp == null) {
			name = name.replaceAll("\\\\", "/");
			for (final Enumeration<? extends ZipEntry> entries = entries(); entries.hasMoreElements();) {
				ZipEntry ze = entries.nextElement();
				if (!ze.isDirectory()) {
					String n = ze.getName().replaceAll("\\\\", "/");
					if (name.equals(n)) {
						tmp = ze;
						break;
					}
				}
			}
		}
		return tmp;
	}

	@Override
	public InputStream getInputStream(ZipEntry entry) throws IOException {
		if (null == entry) {
			throw new NullPointerException("name");
		}
		// The cache name hashes the entry name plus "|" plus its hex CRC into a name-based UUID,
		// so the same entry maps to the same file on every call.
		String tmpName = entry.getName() + "|" + Long.toHexString(entry.getCrc());
		// 缓存文件
		File reFile = new File(cachePath, ".tmp_" + UUID.nameUUIDFromBytes(tmpName.getBytes()));
		// An existing cache file is reused without checking its content or length.
		if (reFile.exists()) {
			// 判断是否存在缓存文件
			System.out.println("使用缓存文件。。。" + reFile.getName());
			return new GBBookFileInputStream(entry.getName(), reFile);
		} else {
			if (!reFile.getParentFile().exists()) {
				reFile.getParentFile().mkdirs();
			}
		}

		InputStream in = super.getInputStream(entry);
		OutputStream out = new FileOutputStream(reFile);

		// Copies the entry bytes unchanged; they are transformed only when read back through
		// GBBookFileInputStream.
		byte[] buff = new byte[50 * 1024];
		int len = -1;
		while ((len = in.read(buff)) > 0) {
			out.write(buff, 0, len);
		}
		out.flush();
		out.close();
		in.close();
		return new GBBookFileInputStream(entry.getName(), reFile);
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取配置文件
	 * 
	 * @return
	 */
	public InputStream read() {
		return read(GBBookFactory._DEFAULT);
	}

	/**
	 * 根据文件名称，读取对应的文件
	 * 
	 * @param name
	 * @return
	 */
	public InputStream read(String name) {
		try {
			ZipEntry entry = getEntry(name);
			// Returns null both for a missing entry and for an IOException while caching it.
			return entry == null ? null : getInputStream(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取对应的文件的二进制数据
	 * 
	 * @param in
	 * @return
	 */
	public GBBookByteBuffer getByteBuffer(InputStream in) {
		// Only streams made by this class carry the entry name and cache file that the buffer
		// needs; any other stream returns null.
		if (!(in instanceof GBBook.GBBookFileInputStream)) {
			return null;
		}
		try {
			return new GBBookByteBuffer(this, ((GBBookFileInputStream) in).name, ((GBBookFileInputStream) in).file, key, skip);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取对应的文件的二进制数据
	 * 
	 * @param in
	 * @return
	 */
	public GBBookChannel getFileChannel(InputStream in) {
		if (!(in instanceof GBBook.GBBookFileInputStream)) {
			return null;
		}
		try {
			return new GBBookChannel(this, ((GBBookFileInputStream) in).name, ((GBBookFileInputStream) in).file, key, skip);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public File file(InputStream in) {
		if (!(in instanceof GBBook.GBBookFileInputStream)) {
			return null;
		}
		return ((GBBook.GBBookFileInputStream) in).file;
	}

	/**
	 * 缓存文件输入流
	 */
	private class GBBookFileInputStream extends FilterInputStream {
		protected File file = null;
		protected String name = null;

		private String key;
		private long skip;

		/**
		 * Offset of the next byte in the underlying stream, advanced by read and skip.
		 */
		private long nowPos = -1;

		public GBBookFileInputStream(String name, File file) throws IOException {
			super(new FileInputStream(file));
			this.key = GBBook.this.key;
			this.skip = GBBook.this.skip;
			this.file = file;
			this.nowPos = 0;
			this.name = name;
		}

		/**
		 * Wraps an existing stream instead of a cache file, so file stays null.
		 */
		public GBBookFileInputStream(String name, InputStream in) throws IOException {
			super(in);
			this.key = GBBook.this.key;
			this.skip = GBBook.this.skip;
			this.nowPos = 0;
			this.name = name;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// The single-byte read goes through the bulk read so it is transformed too, and is
			// masked to 0..255 so that -1 stays the end marker.
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			// byteCount is reused to hold the count actually read, so only those bytes are passed
			// on.
			if ((byteCount = super.read(buffer, byteOffset, byteCount)) != -1) {
				// Images pass through untouched only when versionCode equals VERSION_CODE; with
				// the initial versionCode of -1, .jpg files are transformed as well.
				if (GBBook.this.versionCode == VERSION_CODE) {
					if (name == null || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						// 对于图片不做处理
						nowPos += byteCount;
						return byteCount;
					}
				}

				// The returned array is ignored, so the native call has an effect only by changing
				// buffer in place.
				readBytes(buffer, byteOffset, byteCount);
				nowPos += byteCount;
			}
			return byteCount;
		}

		@Override
		public long skip(long byteCount) throws IOException {
			long nb = -1;
			if ((nb = super.skip(byteCount)) != -1) {
				nowPos += nb;
			}
			return nb;
		}

		@Override
		public void close() throws IOException {
			super.close();
			// Deletion follows the owning book's isClear at close time, not its value when the
			// stream was opened.
			if (GBBook.this.isClear) {
				if (!file.delete()) {
					file.deleteOnExit();
				}
			}
		}

		private native byte[] readBytes(byte[] b);

		private native byte[] readBytes(byte[] b, int off, int len);
	}
}
