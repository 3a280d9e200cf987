/*
 * Reads entries from an archive file that may be encrypted. With an empty password, open builds
 * the reader straight from the path. Otherwise loadArchive does the following: it finds a trailer
 * marker near the end of the file, reads the decimal offset stored after it, decrypts the bytes
 * between that offset and the marker, and builds the reader over the decrypted bytes held in
 * memory. Afterwards findEntry, readText, openStream and getEntrySize look up entries by path in
 * the list stored in entries, so open must run first.
 */
package com.taldatra.util;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * To read archive
 */
public class ArchiveReader {
	private e.a.a.a.d_2 reader = null;
	/**
	 * Filled by open and null until then; in that state findEntry catches the resulting exception
	 * and returns null.
	 */
	private List<e.a.a.e.f_2> entries;
	private final String ivHex = "68756D68616E68696E64757374616E69";
	static String saltHex = "68756D68616E68696E64757374616E69";
	static String keyAlgorithm = "PBKDF2WithHmacSHA1";
	private final String magic = "OPCPLT_V001";

	public ArchiveReader() {

	}

	private void loadArchive(String filePath, String password) {
		try (RandomAccessFile br = new RandomAccessFile(filePath, "r")) {
			Key key = deriveKey(password);
			// The first probe reads the last 11 bytes, and each loop pass then moves one byte
			// toward the start. If no marker turns up, the offset goes negative, seek throws, and
			// the outer catch leaves reader unchanged.
			long pos = br.length() - magic.getBytes().length;
			// Scan backwards for the trailer marker
			while (true) {
				long curpos = pos;
				pos--;
				br.seek(curpos);
				if (hasMagic(br)) {
					// pos is already one below the marker start, so this is the first byte after
					// the marker. Example: a file of length 100 with the marker at 85 gives 96,
					// and the 4 trailing bytes must be decimal text such as "0012".
					long magicPos = pos + magic.getBytes().length + 1;
					long datapos = br.length() - magicPos;
					byte[] data = new byte[(int) datapos];

					br.seek(magicPos);
					br.readFully(data);
					long datapos2 = Long.parseLong(new String(data));
					// The ciphertext runs from the parsed offset up to the byte before the marker:
					// continuing the example, that is 85 - 12 = 73 bytes starting at offset 12.
					data = new byte[(int) (pos - datapos2) + 1];
					br.seek(datapos2);
					br.readFully(data);
					br.close();
					byte[] normalData = null;
					// Any failure of CBC decryption with the derived key and fixed IV falls
					// through to a second try that uses the raw password bytes as the AES key.
					// Those bytes must be 16, 24 or 32 long, or init throws and the outer catch
					// leaves reader unset.
					try {
						Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(hexToBytes(ivHex)));
						normalData = cipher.doFinal(data);
					} catch (Exception e) {
						e.printStackTrace();
						Cipher cipher = Cipher.getInstance("AES");
						cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
						normalData = cipher.doFinal(data);
					}

					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(normalData);

					e.a.a.a.b_2 seekableInMemoryByteChannel = new e.a.a.a.b_2(byteArrayInputStream);
					seekableInMemoryByteChannel.j(normalData.length);

					reader = new e.a.a.a.d_2(seekableInMemoryByteChannel, new File(filePath));
					entries = reader.e();
					break;
				}
			}// end while

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs PBKDF2 with HMAC-SHA1 over the password with the fixed salt, 1000 iterations and
	 * 128-bit output, giving a 16-byte AES key.
	 */
	private static Key deriveKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(keyAlgorithm);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), hexToBytes(saltHex), 1000, 128);
		Key key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		return key;
	}

	/**
	 * An odd-length or non-hex string raises IllegalStateException wrapping the codec's
	 * DecoderException.
	 */
	private static byte[] hexToBytes(String str) {
		try {
			return Hex.decodeHex(str.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads 11 bytes from the current position and moves the file pointer past them. The
	 * comparison ignores case, and readFully throws EOFException when fewer bytes remain.
	 */
	private boolean hasMagic(RandomAccessFile br) throws IOException {
		byte[] header = new byte[magic.getBytes().length];
		br.readFully(header, 0, header.length);
		if (new String(header).equalsIgnoreCase(magic)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Only drops the reader reference. entries keeps the old list, so findEntry still returns
	 * matches while isLoaded reports false and openStream returns null.
	 */
	public void close() {
		if (reader != null) {
			try {
				reader = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public String readText(String filePath) {
		StringBuffer buf = new StringBuffer();
		try {
			e.a.a.e.f_2 entry = findEntry(filePath);
			InputStream ins = reader.f(entry);
			int size = (int) entry.o();
			InputStreamReader reader = new InputStreamReader(ins, StandardCharsets.UTF_8);
			// The buffer holds at least one char, because a read into a zero-length array returns
			// 0 and the loop would never end. The size only sets the chunk length, since the loop
			// reads until end of stream.
			char[] tmp = new char[Math.max(size, 1)];
			while (true) {
				int len = reader.read(tmp);
				if (-1 == len) {
					break;
				}
				buf.append(tmp, 0, len);
			}
			ins.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();

	}

	public e.a.a.e.f_2 findEntry(String filePath) {
		// Percent-escapes are decoded before the exact, case-sensitive comparison with each
		// entry's k() value; the first match wins.
		String decodedPath = Uri.decode(filePath);
		Boolean isFound = false;
		e.a.a.e.f_2 result = null;
		try {
			for (int i = 0; i < entries.size(); i++) {
				e.a.a.e.f_2 entry = entries.get(i);

				String s = entry.k();
				if (s.equals(decodedPath)) {
					isFound = true;
					result = entry;
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFound ? result : null;
	}

	public InputStream openStream(String filePath) {
		// String.replace makes a single pass, so "a///b" becomes "a//b", not "a/b".
		if (filePath.contains("//")) {
			filePath = filePath.replace("//", "/");
		}
		InputStream stream = null;
		try {
			e.a.a.e.f_2 entry = findEntry(filePath);
			// The stream stays null when the archive isn't loaded or when the lookup or open
			// fails.
			if (reader != null) {
				stream = reader.f(entry);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	/**
	 * Returns 0 when no entry matches; otherwise o() cast to int, which truncates values above
	 * Integer.MAX_VALUE.
	 */
	public int getEntrySize(String filePath) {
		int size = 0;
		e.a.a.e.f_2 entry = findEntry(filePath);
		if (entry != null) {
			size = (int) entry.o();
		}
		return size;
	}

	public Boolean isLoaded() {
		return reader != null ? true : false;
	}

	/**
	 * A null password throws NullPointerException here. In the passwordless branch the old reader
	 * is dropped first, so a failed open leaves reader null.
	 */
	public void open(String filePath, String password) {

		if (!password.equals("")) {
			loadArchive(filePath, password);
		} else {
			try {
				if (reader != null) {
					reader = null;
				}
				reader = new e.a.a.a.d_2(filePath);
				entries = reader.e();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
