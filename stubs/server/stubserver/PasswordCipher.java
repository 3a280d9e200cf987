// Stand-in for the app's server (see StubServer): decrypts the login password that
// LoginViewMediator encrypts with RsaEncryptor and the certificate in the app's assets
// (src/main/assets/certificates/stub_server.cer, the R.string.publicKeyPath asset). The matching
// private key is stubs/server/stub-server-key.p12 (PKCS#12, alias and password "stubserver");
// both were made with keytool for this project.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class PasswordCipher {

	static final String KEY_FILE = "stub-server-key.p12";
	private static final char[] STORE_PASSWORD = "stubserver".toCharArray();

	private final PrivateKey key;

	PasswordCipher(File dir) {
		PrivateKey k = null;
		File file = new File(dir, KEY_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, STORE_PASSWORD);
				Key found = store.getKey("stubserver", STORE_PASSWORD);
				if (found instanceof PrivateKey) {
					k = (PrivateKey) found;
				}
			} catch (Exception e) {
				System.err.println("stub server: cannot read " + file + ": " + e);
			}
		}
		key = k;
	}

	boolean hasKey() {
		return key != null;
	}

	/**
	 * The plain password, or null when the text is not base64 of a block that this key decrypts.
	 * The app names the cipher in R.string.passwordEncryption, so every RSA padding the app may
	 * name is tried: PKCS#1 v1.5 and OAEP with SHA-1 or SHA-256 (with either MGF1 digest, since
	 * Android's and the JDK's providers differ there).
	 */
	String decrypt(String base64) {
		if (key == null || base64 == null || base64.isEmpty()) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(base64.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (data.length != 256) {
			return null;
		}
		OAEPParameterSpec[] oaep = {
				new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT) };
		for (OAEPParameterSpec spec : oaep) {
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
				c.init(Cipher.DECRYPT_MODE, key, spec);
				return new String(c.doFinal(data), StandardCharsets.UTF_8);
			} catch (Exception e) {
				// try the next padding
			}
		}
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
