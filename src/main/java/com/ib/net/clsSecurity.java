/*
 * Persists Java objects to files with standard serialization, either plain or wrapped in DES or
 * AES encryption, and also streams raw bytes through DES. Each save method has a matching open
 * method that must use the same cipher mode and key; for example, a file written by
 * SaveEncryptedBSDV2 is read by OpenEncryptedBSDV2, not by OpenEncryptedBSD. All methods are
 * static and share the class fields: the default key, the fixed CBC IV, the last-error text and a
 * copy buffer used by encryptfile and decryptfile. Failures in the methods that read or write data
 * are caught and turned into a null or false result, printed text, errmsgss,
 * App.errorMessagesToSync, or are ignored; they are not thrown.
 */
package com.ib.net;

import com.galdenex.DoubtGanga.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class clsSecurity {

    /**
     * Default key used by the OpenEncryptedBSD and SaveEncryptedBSD overloads that take no key.
     * DESKeySpec reads its first 8 bytes, so it must be at least that long.
     */
    private static String encky = "diagonal";
    /**
     * Holds the text of the latest exception seen by the AES codec and the Open methods. It is
     * never cleared, so a later successful call leaves an older message in place.
     */
    public static String errmsgss = "";
    /**
     * IV shared by SaveEncryptedBSDV2 and OpenEncryptedBSDV2. Both must use the same bytes, or the
     * first block decrypts wrongly.
     */
    private static byte[] keyiv = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Copy buffer for encryptfile and decryptfile. Because it is static, every call of either
     * method shares it.
     */
    static byte[] buf = new byte[1024];

    public static void AESObjectEncoder(String filename, Serializable oBject, String qKey) {
        try {
            // No IV is passed to init, so the cipher provider picks one. It is saved at the head
            // of the file so that the decoder can rebuild the same cipher.
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, fromStringToAESkey(qKey));
            final SealedObject sealedObject = new SealedObject(oBject, cipher);

            FileOutputStream fos = new FileOutputStream(filename);
            // The IV is written in clear before the cipher stream is layered on, so it forms the
            // first block-size bytes of the file.
            fos.write(cipher.getIV());
            // The same cipher both seals the object and encrypts the stream that carries the
            // sealed object. The payload is therefore encrypted in two layers under one key and
            // IV.
            CipherOutputStream cos = new CipherOutputStream(new BufferedOutputStream(fos), cipher);
            ObjectOutputStream os = new ObjectOutputStream(cos);
            os.writeObject(sealedObject);
            // Closing the object stream closes the cipher stream, which writes the final padded
            // block. Without it the file ends short and cannot be decoded.
            os.close();
            cos.close();

        } catch (Exception e) {
            // A failure after the file is opened can leave it partly written. The error text goes
            // to errmsgss and the caller gets no signal.
            System.out.println("Serialize error " + e);
            errmsgss = "" + e;
        }
    }

    /**
     * Reverses AESObjectEncoder: it reads the IV, strips the stream layer, then opens the sealed
     * object with the same cipher. It returns null when the file is missing or any step throws,
     * which is the usual outcome of a wrong key.
     */
    public static Serializable AESObjectDedcoder(String filename, String cKey) {
        Serializable oBject = null;
        try {

            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            FileInputStream fis = new FileInputStream(filename);
            // getBlockSize gives 16 for AES, matching the IV length the encoder wrote. readFully
            // throws if the file is shorter than that.
            byte[] iv = new byte[cipher.getBlockSize()];
            new DataInputStream(fis).readFully(iv);
            cipher.init(Cipher.DECRYPT_MODE, fromStringToAESkey(cKey), new IvParameterSpec(iv));
            CipherInputStream cis = new CipherInputStream(new BufferedInputStream(fis), cipher);
            ObjectInputStream ois = new ObjectInputStream(cis);
            final SealedObject sealedObject = (SealedObject) ois.readObject();

            oBject = (Serializable) sealedObject.getObject(cipher);
            ois.close();
            cis.close();

        } catch (Exception e) {
            System.out.println("DeSerialize error " + e);
            errmsgss = "" + e;
        }
        return oBject;
    }

    // Pads (or truncates via arraycopy bounds) the ASCII key into a 32-byte AES key
    public static SecretKey fromStringToAESkey(String pKey) {
        byte[] keyData = new byte[32];
        byte[] asciiKey = new byte[0];
        try {
            // Characters outside ASCII become the charset's replacement byte, so distinct keys can
            // map to the same bytes.
            asciiKey = pKey.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A key longer than 32 ASCII bytes makes arraycopy throw IndexOutOfBoundsException, which
        // is not caught here. A shorter key leaves the remaining bytes zero: for example, "abc"
        // gives 3 key bytes followed by 29 zero bytes, forming a 256-bit AES key.
        System.arraycopy(asciiKey, 0, keyData, 0, asciiKey.length);
        return new SecretKeySpec(keyData, "AES");
    }

    /**
     * Decrypts a file saved by SaveEncryptedBSD(String, Object) with the default key in ECB mode,
     * which takes no IV. It returns null if the file does not exist or reading fails.
     */
    public static Object OpenEncryptedBSD(String qFileName) {
        File aFile = new File(qFileName);
        Object qRet = null;
        if (aFile.exists()) {
            try {
                byte[] key;
                // getBytes uses the platform default charset. DESKeySpec takes only the first 8
                // bytes and throws InvalidKeyException if there are fewer.
                key = encky.getBytes();
                DESKeySpec desKeySpec = new DESKeySpec(key);
                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);

                FileInputStream fis = new FileInputStream(aFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                CipherInputStream cis = new CipherInputStream(bis, cipher);
                ObjectInputStream ois = new ObjectInputStream(cis);

                qRet = ois.readObject();
                ois.close();
                cis.close();
                bis.close();
                fis.close();
            } catch (Exception e) {
                System.out.println("DeSerialize error " + e);
                errmsgss = "" + e;
            }
        }
        return qRet;
    }

    /**
     * Errors are only printed. The method returns nothing and does not set errmsgss, so a failed
     * save looks the same to the caller as a good one.
     */
    public static void SaveEncryptedBSD(String qFileName, Object qData) {
        try {
            SecretKey secretKey;
            byte[] key;
            key = encky.getBytes();
            DESKeySpec desKeySpec = new DESKeySpec(key);
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            File aFile = new File(qFileName);

            FileOutputStream fos = new FileOutputStream(aFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            ObjectOutputStream oos = new ObjectOutputStream(cos);
            oos.writeObject(qData);
            oos.flush();
            // Closing the chain through oos finishes the cipher and writes its padded last block.
            oos.close();
            cos.close();
            bos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like the default-key reader but takes the key from the caller. Only the first 8 bytes
     * matter, so for example "abcdefgh" and "abcdefghXYZ" give the same DES key.
     */
    public static Object OpenEncryptedBSD(String qFileName, String qKey) {
        File aFile = new File(qFileName);
        Object qRet = null;
        if (aFile.exists()) {
            try {
                byte[] key;
                key = qKey.getBytes();
                DESKeySpec desKeySpec = new DESKeySpec(key);
                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);

                FileInputStream fis = new FileInputStream(aFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                CipherInputStream cis = new CipherInputStream(bis, cipher);
                ObjectInputStream ois = new ObjectInputStream(cis);

                qRet = ois.readObject();
                ois.close();
                cis.close();
                bis.close();
                fis.close();
            } catch (Exception e) {
                errmsgss = "" + e;
                System.out.println("DeSerialize error " + e);
            }
        }
        return qRet;
    }

    /**
     * Writes a file that OpenEncryptedBSD(String, String) can read with the same key. Errors are
     * printed with the file name and not stored.
     */
    public static void SaveEncryptedBSD(String qFileName, Object qData, String qKey) {
        try {
            SecretKey secretKey;
            byte[] key;
            key = qKey.getBytes();
            DESKeySpec desKeySpec = new DESKeySpec(key);
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            FileOutputStream fos = new FileOutputStream(qFileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            ObjectOutputStream oos = new ObjectOutputStream(cos);
            oos.writeObject(qData);
            oos.flush();
            oos.close();
            cos.close();
            bos.close();
            fos.close();
        } catch (Exception e) {
            System.out.println("Serialize file " + qFileName + " error " + e);
        }
    }

    /**
     * CBC counterpart of OpenEncryptedBSD(String, String), using the fixed keyiv. It reads files
     * written by SaveEncryptedBSDV2 with the same key.
     */
    public static Object OpenEncryptedBSDV2(String qFileName, String qKey) {
        File aFile = new File(qFileName);
        Object qRet = null;
        if (aFile.exists()) {
            try {
                byte[] key;
                key = qKey.getBytes();
                DESKeySpec desKeySpec = new DESKeySpec(key);
                SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(keyiv));

                FileInputStream fis = new FileInputStream(aFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                CipherInputStream cis = new CipherInputStream(bis, cipher);
                ObjectInputStream ois = new ObjectInputStream(cis);

                qRet = ois.readObject();
                ois.close();
                cis.close();
                bis.close();
                fis.close();
            } catch (Exception e) {
                errmsgss = "" + e;
                System.out.println("DeSerialize error " + e);
            }
        }
        return qRet;
    }

    /**
     * Returns true unless an exception occurs. Each failure adds a message naming its exception
     * type to App.errorMessagesToSync.
     */
    public static boolean SaveEncryptedBSDV2(String qFileName, Object qData, String qKey) {
        FileOutputStream fos = null;
        boolean qRet = true;
        try {
            SecretKey secretKey;
            byte[] key;
            key = qKey.getBytes();
            DESKeySpec desKeySpec = new DESKeySpec(key);
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(keyiv));

            fos = new FileOutputStream(qFileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            CipherOutputStream cos = new CipherOutputStream(bos, cipher);
            ObjectOutputStream oos = new ObjectOutputStream(cos);
            oos.writeObject(qData);
            oos.flush();
            oos.close();
            cos.flush();
            cos.close();
        } catch (InvalidKeyException e) {
            qRet = false;
            App.errorMessagesToSync.add("InvalidKeyException:" + e);
        } catch (InvalidAlgorithmParameterException e) {
            qRet = false;
            App.errorMessagesToSync.add("InvalidAlgorithmParameterException:" + e);
        } catch (InvalidKeySpecException e) {
            qRet = false;
            App.errorMessagesToSync.add("InvalidKeySpecException:" + e);
        } catch (NoSuchPaddingException e) {
            qRet = false;
            App.errorMessagesToSync.add("NoSuchPaddingException:" + e);
        } catch (NoSuchAlgorithmException e) {
            qRet = false;
            App.errorMessagesToSync.add("NoSuchAlgorithmException:" + e);
        } catch (Exception e) {
            qRet = false;
            App.errorMessagesToSync.add("Serialize Exception:" + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // skip
                }
            }
        }
        return qRet;
    }

    /**
     * Writes qData with plain Java serialization and no encryption, for DeSerialize to read back.
     * qRet becomes true as soon as writeObject returns.
     */
    public static boolean Serialize(String qFileName, Object qData) {
        boolean qRet = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(qFileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(qData);
            qRet = true;
            oos.flush();
            oos.close();
            bos.close();
        } catch (Exception e) {
            System.out.println("Serialize file " + qFileName + " error " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // skip
                }
            }
        }
        return qRet;
    }

    /**
     * Reads back a file written by Serialize. It returns null if the file is missing or cannot be
     * read, and the finally block closes the file in every case.
     */
    public static Object DeSerialize(String qFileName) {
        File aFile = new File(qFileName);
        Object qRet = null;
        if (aFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(aFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ObjectInputStream ois = new ObjectInputStream(bis);
                qRet = ois.readObject();
                ois.close();
                fis.close();
            } catch (Exception e) {
                System.out.println("DeSerialize error " + e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // skip
                    }
                }
            }
        }
        return qRet;
    }

    /**
     * Encrypts everything from in to out with DES in ECB mode. out is closed through the cipher
     * stream at the end, while in is left open. Returns false if key setup or copying throws.
     */
    public static boolean encryptfile(InputStream in, OutputStream out, String qKey) {
        CipherOutputStream cos;
        SecretKey secretKey;
        byte[] key;
        try {
            key = qKey.getBytes();
            DESKeySpec desKeySpec = new DESKeySpec(key);
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            cos = new CipherOutputStream(out, cipher);
            int numRead = 0;
            // read returns -1 only at end of stream, so the loop copies every chunk, including a
            // zero-length one, until then.
            while ((numRead = in.read(buf)) >= 0) {
                cos.write(buf, 0, numRead);
            }
        } catch (Exception e) {
            return false;
        }
        try {
            cos.flush();
            // Closing the cipher stream emits the padded final block and also closes out.
            cos.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reverse of encryptfile with the same key. out is closed at the end but in is not, and every
     * exception is swallowed, which can leave out partly written and open.
     */
    public static void decryptfile(InputStream in, OutputStream out, String qKey) {
        try {
            SecretKey secretKey;
            byte[] key;
            key = qKey.getBytes();
            DESKeySpec desKeySpec = new DESKeySpec(key);
            secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            InputStream is;
            is = new CipherInputStream(in, cipher);

            int numRead = 0;
            while ((numRead = is.read(buf)) >= 0) {
                out.write(buf, 0, numRead);
            }
            out.close();
        } catch (Exception e) {
        }
    }
}
