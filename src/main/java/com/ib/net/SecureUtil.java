package com.ib.net;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecureUtil {
	private Cipher cipher;
	private SecretKey key;

	public SecureUtil() {
		cipher = null;
		key = null;
		try {
			String UNICODE_FORMAT = "UTF8";
			DESKeySpec myKeySpec = new DESKeySpec(
					constants.SECRET_PHRASE.getBytes(UNICODE_FORMAT));
			SecretKeyFactory mySecretKeyFactory = SecretKeyFactory
					.getInstance("DES");
			key = mySecretKeyFactory.generateSecret(myKeySpec);
			cipher = Cipher.getInstance("DES");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String encrypt(String s) {
		String s1 = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = s.getBytes("UTF8");
			byte enc[] = cipher.doFinal(utf8);
			s1 = Base64.encodeToString(enc, Base64.DEFAULT);
		} catch (Exception exception) {
		}
		return s1;
	}

	public byte[] encrypttobyte(String s) {
		byte[] s1 = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = s.getBytes("UTF8");
			s1 = cipher.doFinal(utf8);
		} catch (Exception exception) {
		}
		return s1;
	}

	public byte[] encrypttobyte(byte[] data) {
		byte[] results = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			results = cipher.doFinal(data);
		} catch (Exception se) {
			se.printStackTrace();
		}
		return results;
	}

	public String decrypt(String s) {
		String sdata = null;
		try {
			byte[] data = Base64.decode(s, Base64.DEFAULT);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte dec[] = cipher.doFinal(data);
			sdata = new String(dec, "UTF8");
		} catch (Exception se) {
		}
		return sdata;
	}

	public byte[] decrypttobyte(byte[] data) {
		byte[] results = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			results = cipher.doFinal(data);
		} catch (Exception se) {
		}
		return results;
	}
}
