/*
 * Encrypts a string with the public key of an X.509 certificate read from the app's assets, using
 * the given cipher transformation and charset. Returns the ciphertext as Base64 without line
 * breaks.
 */
package com.taldatra.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

	/**
	 * Holds the raw ciphertext of the latest call. It is static, so each call overwrites it for
	 * all callers.
	 */
	static byte[] lastEncrypted;

	public static String encrypt(String data, String certificatePath, String cipher, String chartset, Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		BufferedInputStream bis = new BufferedInputStream(context.getResources().getAssets().open(certificatePath));
		java.security.cert.Certificate cert;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			cert = cf.generateCertificate(bis);
		} finally {
			// The asset stream is closed even when certificate parsing fails.
			bis.close();
		}
		PublicKey publicKey = cert.getPublicKey();

		Cipher c = Cipher.getInstance(cipher);
		c.init(Cipher.ENCRYPT_MODE, publicKey);
		// With RSA the input is limited by the key size, to key bytes minus 11 for PKCS#1 padding;
		// longer text makes doFinal throw.
		lastEncrypted = c.doFinal(data.getBytes(chartset));
		return Base64.encodeToString(lastEncrypted, Base64.NO_WRAP);
	}

}
