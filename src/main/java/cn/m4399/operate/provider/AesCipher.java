/*
 * Encrypts strings to Base64 text and decrypts them back with AES in CBC mode with PKCS5 padding.
 * One key and one IV are built once per instance from fixed texts. Both methods catch any failure,
 * print it and return null.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    private static final String KEY_TEXT = "YOUR_AES_KEY_16B";
    private static final String IV_TEXT = "YOUR_AES_IV_16B_";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;

    AesCipher() {
        // The key and IV bytes use the platform default charset. AES init throws unless the key is
        // 16, 24 or 32 bytes and the IV is 16 bytes, and that failure makes both methods return
        // null.
        secretKey = new SecretKeySpec(KEY_TEXT.getBytes(), "AES");
        ivSpec = new IvParameterSpec(IV_TEXT.getBytes());
    }

    String encrypt(String origin) {
        final byte[] bytes = origin.getBytes();
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            final byte[] finalBytes = cipher.doFinal(bytes);
            return Base64.encodeToString(finalBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    String decrypt(String encoded) {
        final byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return new String(cipher.doFinal(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
