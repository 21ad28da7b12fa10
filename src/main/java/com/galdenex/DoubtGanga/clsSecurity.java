/*
 * Static helpers that write objects to files with Java serialization and read them back, either
 * plain or through a DES/ECB/PKCS5Padding cipher, and that encrypt or decrypt whole streams. Every
 * key is the default-charset bytes of a string, of which DESKeySpec keeps the first 8. A file can
 * only be read back by the matching reader with a key string giving the same 8 bytes. Readers
 * return null for a missing file or any failure, and writers create or truncate the target path.
 */
package com.galdenex.DoubtGanga;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class clsSecurity {
	/**
	 * Scratch array shared by encryptfile and decryptfile; each loop pass moves at most 1024 bytes
	 * through it.
	 */
	static byte[] buf = new byte[1024];
	/**
	 * Key for the overloads without a key argument, so files saved by SaveEncryptedBSD(path, obj)
	 * open only with OpenEncryptedBSD(path).
	 */
	private static String encky="PLACEHOLDER_KEY";

	
	
	public static Object OpenEncryptedBSD(String path){
		Object obj=null;
		
		File f = new File(path);
		
		// The if guards the whole try, so a missing file skips decryption and returns null.
		if (f.exists()) 
		try {
			// getBytes() uses the platform default charset; DESKeySpec throws if fewer than 8
			// bytes result.
			byte[] rawKey = (encky).getBytes();
			
			DESKeySpec dks = new DESKeySpec(
					rawKey);
			SecretKey key = SecretKeyFactory.getInstance("DES")
					.generateSecret(dks);

			// Instantiate the Cipher
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			FileInputStream inp= new FileInputStream(f);
			BufferedInputStream buffer= new BufferedInputStream(inp);
			CipherInputStream cis = new CipherInputStream(buffer,cipher);
			
			// Layers unwrap in the reverse of the write order: file bytes are buffered, decrypted,
			// then deserialized. Closing jis closes the whole chain.
			ObjectInputStream jis = new ObjectInputStream(cis);
			obj=jis.readObject();
			
			jis.close();
		} catch (Exception ex) {
			// The error is only printed, so callers cannot tell a failure from a missing file.
			System.out.println("DeSerialize error "+ex);
		}
		
		return obj;
		
	}
	
	/**
	 * obj and everything it references must be Serializable. If writing fails after the file
	 * opens, the file is left truncated or partly written.
	 */
	public static void SaveEncryptedBSD(String path, Object obj){
		try
	      {
	         // Create a DESKeySpec object.
			byte[] rawKey = (encky).getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
	         
	         // Create a SecretKeyFactory object.
	         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	         
	         // When a Cipher object is created,
	         // you specify its transformation,
	         // in this case, its algorithm/mode/padding scheme.
	         Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
	         
	         // Create the key.
	         SecretKey secretKey = skf.generateSecret(dks);
	         cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	         
	         
	            File f = new File(path);			
				FileOutputStream oup = new FileOutputStream(f);
				BufferedOutputStream buffer = new BufferedOutputStream(oup);
				CipherOutputStream cos = new CipherOutputStream(buffer, cipher);
				
				ObjectOutputStream jos = new ObjectOutputStream(cos);
				jos.writeObject(obj);
				jos.flush();
				// Closing reaches the CipherOutputStream, which writes the final padded block;
				// without it the file would end short and fail to decrypt.
				jos.close();
	      }
	      catch(Exception e)
	      {
	         e.printStackTrace();
	      }	
	}
	
	/**
	 * Same as the one-argument reader, but keyed by p, which must give the same first 8 bytes as
	 * the key used to save.
	 */
	public static Object OpenEncryptedBSD(String path,String p){
		Object obj=null;
		
		File f = new File(path);
		
		if (f.exists()) 
		try {
			byte[] rawKey = p.getBytes();
			
			DESKeySpec dks = new DESKeySpec(
					rawKey);
			SecretKey key = SecretKeyFactory.getInstance("DES")
					.generateSecret(dks);

			// Instantiate the Cipher
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			FileInputStream inp= new FileInputStream(f);
			BufferedInputStream buffer= new BufferedInputStream(inp);
			CipherInputStream cis = new CipherInputStream(buffer,cipher);
			
			ObjectInputStream jis = new ObjectInputStream(cis);
			obj=jis.readObject();
			
			jis.close();						
			cis.close();
			buffer.close();
			inp.close();
		} catch (Exception ex) {
			System.out.println("DeSerialize error "+ex);
		}
		
		return obj;
		
	}
	
	/**
	 * Same as the two-argument writer, keyed by p instead of encky.
	 */
	public static void SaveEncryptedBSD(String path, Object obj,String p){
		try
	      {
	         // Create a DESKeySpec object.
			byte[] rawKey = p.getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
	         
	         // Create a SecretKeyFactory object.
	         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	         
	         // When a Cipher object is created,
	         // you specify its transformation,
	         // in this case, its algorithm/mode/padding scheme.
	         Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
	         
	         // Create the key.
	         SecretKey secretKey = skf.generateSecret(dks);
	         cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	         
	         
				FileOutputStream oup = new FileOutputStream(path);
				BufferedOutputStream buffer = new BufferedOutputStream(oup);
				CipherOutputStream cos = new CipherOutputStream(buffer, cipher);
				
				ObjectOutputStream jos = new ObjectOutputStream(cos);
				jos.writeObject(obj);
				jos.flush();
				jos.close();
				cos.close();
				buffer.close();
				oup.close();
	      }
	      catch(Exception e)
	      {
	         System.out.println("Serialize file "+path+" error "+ e);
	      }	
	}
	
	/**
	 * Plain counterpart of the writers above. Its files are readable only by DeSerialize, since
	 * the encrypted readers would decrypt unencrypted bytes.
	 */
	public static void Serialize(String path, Object obj){
		try
	      {
				FileOutputStream oup = new FileOutputStream(path);
				BufferedOutputStream buffer= new BufferedOutputStream(oup);
				
				ObjectOutputStream jos = new ObjectOutputStream(buffer);
				jos.writeObject(obj);
				jos.flush();
				jos.close();
	      }
	      catch(Exception e)
	      {
	         System.out.println("Serialize file "+path+" error "+ e);
	      }	
	}
	
	public static Object DeSerialize(String path){
		Object obj=null;
		File f = new File(path);		
		if (f.exists()) 
		try {
			
			FileInputStream inp= new FileInputStream(f);
			BufferedInputStream buffer= new BufferedInputStream(inp);
			
			ObjectInputStream jis = new ObjectInputStream(buffer);
			obj=jis.readObject();
			
			jis.close();		
		} catch (Exception ex) {
			System.out.println("DeSerialize error "+ex);
		}		
		return obj;	
	}
	
	/**
	 * Reads input to its end and writes ciphertext to output. PKCS5 padding always adds 1 to 8
	 * bytes: 20 input bytes become 24 and 16 become 24. The input is left open.
	 */
	public static void encryptfile(InputStream input, OutputStream output,String pp) {
		try {
			byte[] rawKey = (pp).getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			SecretKey key = skf.generateSecret(dks);
			
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			OutputStream out = new CipherOutputStream(output, cipher);
			int numRead = 0;

			while ((numRead = input.read(buf)) >= 0)
				out.write(buf, 0, numRead);
			// Closing flushes the final padded block and closes output too.
			out.close();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Inverse of encryptfile with the same key string. Failures are swallowed, so output may hold
	 * partial plaintext.
	 */
	public static void decryptfile(InputStream input, OutputStream output,String pp) {
		try {
			byte[] rawKey = (pp).getBytes();
			DESKeySpec dks = new DESKeySpec(rawKey);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			SecretKey key = skf.generateSecret(dks);
			
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			input = new CipherInputStream(input, cipher);
			int numRead = 0;

			while ((numRead = input.read(buf)) >= 0)
				output.write(buf, 0, numRead);
			// Only output is closed here; the caller's input is wrapped but not closed.
			output.close();
		} catch (Exception e) {			
		}
	}

}
