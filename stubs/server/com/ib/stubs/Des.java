package com.ib.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Stand-in for the app's servers, written for this project: the two DES keys the app's packets use. */
final class Des {
	/** com.ib.net.constants.SECRET_PHRASE, also the key of pushes to the phone. */
	static final String PHONE_PHRASE = "BOOKS 2060 HUM HONGE KAMIYAB";
	/** com.galdenex.DoubtGanga.SecureUtil's phrase. */
	static final String SERVICE_PHRASE = "YOUR_SECRET_PHRASE";
	private static final Pattern PACKET = Pattern.compile("\\d{1,9}\\|.*", Pattern.DOTALL);

	static byte[] encrypt(String plain) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, PHONE_PHRASE, plain.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The "<cmd>|<payload>" text if data is a whole packet under either key, else null. */
	static String decrypt(byte[] data) {
		if (data.length == 0 || data.length % 8 != 0)
			return null;
		for (String phrase : new String[] {PHONE_PHRASE, SERVICE_PHRASE}) {
			try {
				String plain = new String(cipher(Cipher.DECRYPT_MODE, phrase, data), StandardCharsets.UTF_8);
				if (PACKET.matcher(plain).matches())
					return plain;
			} catch (GeneralSecurityException e) {
				// not this key, or not complete yet
			}
		}
		return null;
	}

	static byte[] cipher(int mode, String phrase, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(phrase.getBytes(StandardCharsets.UTF_8))));
		return cipher.doFinal(data);
	}
}
