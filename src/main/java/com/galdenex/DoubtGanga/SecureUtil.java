/*
 * Encrypts and decrypts with DES using one key, derived from SECRET_PHRASE, and one Cipher that
 * every method shares. The constructor builds both. Each method then re-initialises the cipher in
 * its own mode, so encrypt and decrypt calls can alternate in any order. String methods convert
 * through UTF-8 and Base64, byte methods work on raw arrays, and any failure returns null.
 */
package com.galdenex.DoubtGanga;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecureUtil {

	private static final String SECRET_PHRASE = "YOUR_SECRET_PHRASE";

	private static final String CHARSET = "UTF8";
	private static final String ALGORITHM = "DES";

	/**
	 * The transformation names only the algorithm, so the provider's default mode and padding
	 * apply.
	 */
	private Cipher cipher = null;
	private SecretKey key = null;

	public SecureUtil() {
		try {
			// DESKeySpec keeps the first 8 bytes of the phrase's UTF-8 encoding and throws if
			// there are fewer. On any failure here both fields stay null, and every later call
			// then fails inside its try and returns null.
			DESKeySpec keySpec = new DESKeySpec(SECRET_PHRASE.getBytes(CHARSET));
			SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
			key = skf.generateSecret(keySpec);
			cipher = Cipher.getInstance(ALGORITHM);
		} catch (Exception e) {
		}

	}

	public String encrypt(String str) {
		String result = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = str.getBytes(CHARSET);
			byte[] enc = cipher.doFinal(utf8);
			// Base64.DEFAULT breaks long output into lines and ends it with a newline; decrypt
			// decodes with the same flag, which accepts them.
			result = Base64.encodeToString(enc, Base64.DEFAULT);
		} catch (Exception e) {
		}

		return result;
	}

	public byte[] encrypttobyte(String str) {
		byte[] enc = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = str.getBytes(CHARSET);
			enc = cipher.doFinal(utf8);
		} catch (Exception e) {
		}
		return enc;
	}

	public byte[] encrypttobyte(byte[] byt) {
		byte[] enc = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			enc = cipher.doFinal(byt);

		} catch (Exception e) {
			// The only method that prints its exception; it still returns null.
			e.printStackTrace();
		}
		return enc;
	}

	public String decrypt(String str) {
		String result = null;
		try {
			byte[] dec = Base64.decode(str, Base64.DEFAULT);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] utf8 = cipher.doFinal(dec);
			result = new String(utf8, CHARSET);
		} catch (Exception e) {
		}
		return result;
	}

	public byte[] decrypttobyte(byte[] str) {
		byte[] utf8 = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			utf8 = cipher.doFinal(str);
		} catch (Exception e) {
		}
		return utf8;
	}
	
}
