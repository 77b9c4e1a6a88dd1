/*
 * Opens an encrypted book archive and decrypts its lib entry. openBook unzips the archive into a
 * folder named after the current millisecond time. generateKey decrypts the res entry with the MD5
 * of the device model and serial, reads ids from the resulting JSON into the SecretKey and joins
 * them into a key, which generatePwd hashes into the password. One openBook overload returns a
 * decrypting stream; the other writes a decrypted .tmp file and returns its path. generateKey must
 * run before generateSkSize, because it fills in the library and book ids that the skip size is
 * computed from.
 */
package com.braravik.book;

import com.braravik.entity.SecretKey;
import com.braravik.exception.GBBookException;
import com.braravik.exception.SecretKeyException;
import com.braravik.io.SecurityInputStream;
import com.braravik.md5.Md5;
import com.braravik.security.Security;
import com.braravik.zip.ZipParse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图书相关操作类
 */
public class Book {
	/**
	 * 无法new初始化
	 */
	private Book() {
	}

	/**
	 * 可调用 book
	 */
	public final static Book book = new Book();

	/**
	 * Deletes children before their directory, so each directory is empty when its own delete
	 * runs; anything that cannot be removed now is scheduled with deleteOnExit. A null argument
	 * returns at once.
	 */
	private void deletefile(File delpath) {
		if (delpath == null) {
			return;
		}

		if (delpath.isDirectory()) {
			for (File file : delpath.listFiles()) {
				deletefile(file);
			}
		}
		if (!delpath.delete()) {
			delpath.deleteOnExit();
		}
	}

	/**
	 * 打开一本电子书
	 * 
	 * @param secret
	 *            秘钥对象
	 * @param path
	 *            电子书路径
	 * @return
	 */
	public InputStream openBook(SecretKey secret, String path) {
		File unzipPath = null;
		InputStream sin = null;
		try {
			if (secret == null) {
				throw new SecretKeyException("密钥对象不能为空.");
			}
			File zipFile = new File(path);
			if (zipFile == null || zipFile.isDirectory() || !zipFile.exists()) {
				throw new GBBookException("打开文件失败，不是有效的文件路径。");
			}

			// The unzip folder sits next to the book file and is named after the current time in
			// milliseconds.
			unzipPath = new File(new File(path).getParent(), String.valueOf(System.currentTimeMillis()));
			new ZipParse(new File(path)).unZip(unzipPath.getPath());
			// res holds encrypted JSON; generateKey decrypts it and stores the ids into secret,
			// and generateSkSize then reads them.
			String tmpKey = generateKey(secret, unzipPath + File.separator + "res");
			String pwd = generatePwd(secret, tmpKey);
			File file = new File(unzipPath, "lib");
			sin = new SecurityInputStream(pwd, generateSkSize(secret), file);
			file.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The unzip folder is removed whether or not opening succeeded; when validation fails
			// before the folder is named, unzipPath is still null and deletefile returns at once.
			deletefile(unzipPath);
		}
		return sin;
	}

	/**
	 * 打开一本电子书
	 * 
	 * @param secret
	 *            秘钥对象
	 * @param path
	 *            电子书路径
	 * @param temp
	 *            临时目录
	 * @return
	 */
	public String openBook(SecretKey secret, String path, String temp) {
		File unzipPath = null;
		InputStream fin = null;
		OutputStream fout = null;
		try {
			if (secret == null) {
				throw new SecretKeyException("密钥对象不能为空.");
			}
			File zipFile = new File(path);
			if (zipFile == null || zipFile.isDirectory() || !zipFile.exists()) {
				throw new GBBookException("打开文件失败，不是有效的文件路径。");
			}
			File tmpfile = new File(temp);
			if (tmpfile == null || !tmpfile.exists() || !tmpfile.isDirectory()) {
				throw new GBBookException("临时目录不存在。");
			}

			// This overload unzips inside temp, and the decrypted output also goes to temp, named
			// by a second timestamp with a .tmp suffix.
			unzipPath = new File(temp, String.valueOf(System.currentTimeMillis()));
			new ZipParse(new File(path)).unZip(unzipPath.getPath());
			String tmpKey = generateKey(secret, unzipPath + File.separator + "res");
			String pwd = generatePwd(secret, tmpKey);
			String fpath = unzipPath + File.separator + "lib";

			String outPath = temp + File.separator + System.currentTimeMillis() + ".tmp";
			fin = new FileInputStream(fpath);
			fout = new FileOutputStream(outPath);
			// Decrypts lib into outPath from offset 0, with the same skip size that the stream
			// overload uses.
			Security.dataUncrypt(pwd, 0, fin, generateSkSize(secret), fout);
			// The finally block still runs after this return: it closes both streams and removes
			// the unzip folder, leaving the .tmp file for the caller.
			return outPath;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) {
					fout.flush();
					fout.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			deletefile(unzipPath);
		}
		// Reached only after an IOException was caught.
		return null;
	}

	/**
	 * Reads the whole file at path into a string and decrypts it with the MD5 of model plus device
	 * serial. It parses the JSON, copies ssid, accountId, libbookId and bookId into secret, and
	 * returns accountId + ssid + libraryId + deviceSn + bookId concatenated. A read error or
	 * invalid JSON becomes GBBookException.
	 */
	private String generateKey(SecretKey secret, String path) {
		String jsonInfo = "";

		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			in = new FileInputStream(path);
			out = new ByteArrayOutputStream();
			int len = 0;
			byte[] buff = new byte[1024 * 5];
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			// The bytes become text through the platform default charset.
			jsonInfo = out.toString();
		} catch (IOException e1) {
			throw new GBBookException("解析图书失败，不是有效的图书文件。");
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String key = "";

		try {
			key = secret.getModel() + secret.getDeviceSn();
			String jsonData = Security.dataUncrypt(Md5.toMd5(key), jsonInfo);
			JsonParser jsonParser = new JsonParser();
			JsonElement el = jsonParser.parse(jsonData);
			JsonObject jsonObj = el.getAsJsonObject();

			// All four JSON fields are expected; a missing one gives a null element, which is not
			// turned into GBBookException.
			secret.setSsid(jsonObj.get("ssid").getAsString());
			secret.setAccountId(jsonObj.get("accountId").getAsString());
			secret.setLibraryId(jsonObj.get("libbookId").getAsString());
			secret.setBookId(jsonObj.get("bookId").getAsString());
		} catch (JsonParseException e) {
			throw new GBBookException("解析图书失败，不是有效的图书文件。");
		}
		key = secret.getAccountId() + secret.getSsid() + secret.getLibraryId() + secret.getDeviceSn() + secret.getBookId();
		return key;
	}

	private String generatePwd(SecretKey secret, String key) {
		// The password is Md5.toMd5 of the key with argument 128; the secret parameter is not
		// used.
		return Md5.toMd5(key, 128);
	}

	/**
	 * Adds the library id to the book id and keeps only the last three decimal digits when the sum
	 * is 1000 or more. For example, 1234 + 5678 = 6912 gives 912, and 400 + 600 = 1000 gives 0.
	 * Ids that are not numeric fall back to Security.bufferSize().
	 */
	private int generateSkSize(SecretKey secret) {
		int sk = Security.bufferSize();
		try {
			sk = Integer.parseInt(secret.getLibraryId()) + Integer.parseInt(secret.getBookId());
			if (sk >= 1000) {
				sk = Integer.parseInt(String.valueOf(sk).substring(String.valueOf(sk).length() - 3, String.valueOf(sk).length()));
			}
		} catch (NumberFormatException e) {
			sk = Security.bufferSize();
		}
		return sk;
	}
}
