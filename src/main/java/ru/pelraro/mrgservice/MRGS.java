package ru.pelraro.mrgservice;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common helpers: ids, time, hashing and the encoding of the SDK's local files.
 */
public class MRGS {

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Seconds since the epoch.
     */
    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }

    public static String md5(String string) {
        return String.format("%032x", new BigInteger(1, digest(string.getBytes(Charset.forName("utf-8")))));
    }

    /**
     * AES with a key made from the MD5 of the given key.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * Gives null for data that was not encoded with this key.
     */
    public static byte[] decode(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(digest(key), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            MRGSLog.error("MRGS crypt: " + e);
            return null;
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
