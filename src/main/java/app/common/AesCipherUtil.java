/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, carrying string ciphertext as
 * Base64. encryptString turns text into UTF-8 bytes, runs them through encryptBytes and
 * Base64-encodes the result. decryptString Base64-decodes, runs decryptBytes and reads the bytes
 * back as UTF-8. Both byte methods build their key and IV from strings through buildKey and
 * buildIv. Exceptions are caught and printed, and a failure reaches the caller as a null return.
 */
package app.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtil {

    /**
     * With Base64.DEFAULT the Android encoder wraps lines at 76 characters and ends with a
     * newline, so the result can contain line breaks; base64Decode uses the same flag and accepts
     * them.
     */
    public static String encodeBase64(byte[] input) {
        return new String(Base64.encode(input, Base64.DEFAULT));
    }

    public static String encryptString(String str, String key, String iv) {
        byte[] src = null;
        try {
            src = str.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] encrypted = encryptBytes(src, key, iv);
        if (encrypted == null) {
            return null;
        }

        return encodeBase64(encrypted);
    }

    /**
     * A null IV makes buildIv use sixteen '0' characters, so the matching decryption must pass
     * null or that same string.
     */
    public static String encryptStringWithKey(String str, String key) {
        return encryptString(str, key, null);
    }

    public static byte[] encryptBytes(byte[] src, String key, String iv) {

        try {
            SecretKeySpec keyspec = buildKey(key);

            IvParameterSpec ivspec = buildIv(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Pads with '0' or cuts to 16 characters, with a null key counted as empty: "abc" becomes
     * "abc0000000000000", which is 16 UTF-8 bytes and so an AES-128 key. Non-ASCII characters take
     * more than one UTF-8 byte, so the key length can move off 16 bytes and cipher setup may
     * throw, which the callers turn into null.
     */
    private static SecretKeySpec buildKey(String key) {
        if (key == null) {
            key = "";
        }
        StringBuffer sb = new StringBuffer(16);
        sb.append(key);
        while (sb.length() < 16) {
            sb.append("0");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] keyBytes = null;
        try {
            keyBytes = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Follows the same padding rule as buildKey; CBC needs the IV to be exactly one 16-byte block,
     * so both sides must pass the same string.
     */
    private static IvParameterSpec buildIv(String iv) {
        if (iv == null) {
            iv = "";
        }
        StringBuffer sb = new StringBuffer(16);
        sb.append(iv);
        while (sb.length() < 16) {
            sb.append("0");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] initVec = null;
        try {
            initVec = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new IvParameterSpec(initVec);

    }

    public static String decryptString(String str, String key, String iv) {

        byte[] src = null;
        try {
            src = base64Decode(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] decrypted = decryptBytes(src, key, iv);
        if (decrypted == null) {
            return null;
        }

        String result = null;
        try {
            result = new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static byte[] decryptBytes(byte[] src, String key, String iv) {

        try {
            SecretKeySpec keyspec = buildKey(key);

            IvParameterSpec ivspec = buildIv(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            // A wrong key, a wrong IV or corrupted input usually fails the padding check here and
            // yields null; a null input from base64Decode also fails and yields null.
            return cipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static byte[] base64Decode(String src) throws Exception {
        if (src == null || src.isEmpty()) {
            return null;
        }

        return Base64.decode(src, Base64.DEFAULT);
    }


}
