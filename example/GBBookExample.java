/*
 * Packs the file named by the first argument into a book, reopens it with the same device key and
 * prints its main content as UTF-8, then encrypts a string with a password and decrypts it again.
 * closeGBBook finishes the file that openGBBook then reads, and the read stream is closed before
 * the book and the temp file are released.
 */
import com.braravik.book.GBBook;
import com.braravik.book.GBBookFactory;
import com.braravik.entity.SecretKey;
import com.braravik.security.Security;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Packs a text file into a GBBook, opens it again and prints it; then encrypts and decrypts a string. */
public class GBBookExample {
	public static void main(String[] args) throws Exception {
		SecretKey secret = new SecretKey();
		secret.setModel("GB-7");
		secret.setDeviceSn("SN001");
		Map<String, String> data = new HashMap<>();
		data.put("accountId", "acc-1");
		data.put("ssid", "ss-9");
		data.put("libraryId", "12");
		data.put("bookId", "345");

		File book = File.createTempFile("example", ".gb");
		// The four map entries are the book's ids; together with the device fields they yield the
		// content key, derived as GBBookTest.readAsZipStream spells out.
		GBBookFactory factory = GBBookFactory.createGBBook(secret, book.getPath(), data);
		factory.putGBBook(new File(args[0]));
		factory.closeGBBook();

		GBBook gbBook = GBBookFactory.openGBBook(secret, book.getPath());
		try (InputStream in = gbBook.read()) {
			System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		gbBook.close();
		book.delete();

		String encrypted = Security.dataEncrypt("password", "Hello, GBBook");
		System.out.println(encrypted + " -> " + Security.dataUncrypt("password", encrypted));
	}
}
