/*
 * Encrypts and decrypts short texts with DES in ECB mode and carries the cipher text as Base64
 * without line wraps, so it fits in stored strings. Both directions build a fresh Cipher from the
 * same key() on each call. Every failure, malformed input included, is printed and turned into an
 * empty string, so after desDecrypt a failure looks the same as an empty plain text.
 */
package cn.m4399.operate.support.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES for the texts SdkPreference and SdkProperties store. ECB with a fixed key, so the same text
 * always gives the same cipher text: stored keys are found by encrypting the key again.
 */
public final class Crypt {
    private static final String ALGORITHM_DES = "DES/ECB/PKCS5Padding";
    // The key is not held in this source; it stays blank.
    private static final String SECRET_DES = "";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Crypt() {
    }

    /**
     * Base64 (no line wraps) of the cipher text, or "" if it fails.
     */
    public static String desEncrypt(String plain) {
        try {
            // A new Cipher per call keeps the static methods free of shared state, since a Cipher
            // holds state between init and doFinal.
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // plain must not be null: getBytes would throw, and the catch turns that into "".
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The plain text of a desEncrypt result, or "" if it is not one.
     */
    public static String desDecrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            cipher.init(Cipher.DECRYPT_MODE, key());
            // Base64.decode throws on malformed input and doFinal throws on a wrong length or bad
            // padding; both end in the catch.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * DES takes 8 key bytes; a shorter key is padded with zeros.
     */
    private static SecretKeySpec key() {
        // Arrays.copyOf also cuts a longer key down to its first 8 bytes; DES then ignores the
        // lowest bit of each byte as parity.
        return new SecretKeySpec(Arrays.copyOf(SECRET_DES.getBytes(UTF_8), 8), "DES");
    }
}
