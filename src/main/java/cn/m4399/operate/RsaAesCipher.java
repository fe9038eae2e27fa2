/*
 * Hybrid encryption helper. Each instance generates a random 128-bit AES key and IV, encrypts both
 * with the given RSA public key, and exposes them Base64-encoded as encryptedKey and encryptedIv
 * so the peer can recover them. Payloads are encrypted and decrypted with AES/CBC under that same
 * key and IV, and verify checks an MD5withRSA signature against the public key. Data encrypted
 * here can be decrypted only by this instance or by a holder of the matching private key.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class RsaAesCipher {
    private final static String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final static String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Strips the PEM header and footer plus newlines, carriage returns and spaces, leaving only
     * the Base64 body.
     */
    private final static String PUBLIC_KEY_PATTERN = "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private final static Charset UTF8 = Charset.forName("UTF-8");

    private final PublicKey publicKey;
    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;

    final String encryptedKey;
    final String encryptedIv;

    RsaAesCipher(@NonNull String publicKey) throws NoSuchAlgorithmException,
            IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchPaddingException, InvalidKeySpecException {
        // The decoded body must be an X.509 SubjectPublicKeyInfo, or generatePublic throws
        // InvalidKeySpecException.
        byte[] publicKeyBytes = Base64.decode(publicKey.replaceAll(PUBLIC_KEY_PATTERN, ""), Base64.DEFAULT);

        this.publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));

        KeyGenerator kGen = KeyGenerator.getInstance("AES");
        kGen.init(128);
        this.secretKey = kGen.generateKey();

        // Sizes the IV from the encoded key, so a 128-bit key gives 16 bytes, matching the AES
        // block size that CBC requires.
        byte[] ivbytes = new byte[this.secretKey.getEncoded().length];
        new SecureRandom().nextBytes(ivbytes);
        this.ivSpec = new IvParameterSpec(ivbytes);

        // RSA encryption for AES key and iv
        Cipher rsaCipherKey = Cipher.getInstance(RSA_TRANSFORMATION);
        rsaCipherKey.init(Cipher.ENCRYPT_MODE, this.publicKey);
        // Base64.DEFAULT wraps lines and adds a trailing newline, so the peer must accept line
        // breaks.
        this.encryptedKey = Base64.encodeToString(rsaCipherKey.doFinal(this.secretKey.getEncoded()), Base64.DEFAULT);

        // A fresh cipher encrypts the IV. With PKCS#1 padding the plaintext must be at least 11
        // bytes shorter than the RSA modulus, and 16 bytes fits any usual key size.
        Cipher rsaCipherIv = Cipher.getInstance(RSA_TRANSFORMATION);
        rsaCipherIv.init(Cipher.ENCRYPT_MODE, this.publicKey);
        this.encryptedIv = Base64.encodeToString(rsaCipherIv.doFinal(this.ivSpec.getIV()), Base64.DEFAULT);
    }

    @NonNull
    public byte[] encryptBytes(@NonNull final byte[] data) throws IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        // Every call uses the instance's single key and IV, so the output decrypts only with those
        // two values.
        cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.ivSpec);
        return cipher.doFinal(data);
    }

    @NonNull
    public String encrypt(@NonNull String data) throws GeneralSecurityException {
        byte[] bytes = encryptBytes(data.getBytes(UTF8));
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @NonNull
    public String decrypt(@NonNull String data) throws IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Input must be Base64 of ciphertext made under this instance's key and IV. A wrong key or
        // corrupted data usually fails with BadPaddingException.
        byte[] sourceBytes = Base64.decode(data, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.ivSpec);
        return new String(cipher.doFinal(sourceBytes), UTF8);
    }

    public boolean verify(@NonNull String data, @NonNull String sign) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        byte[] dataBytes = data.getBytes(UTF8);
        // The signature arrives as Base64. Malformed Base64 makes Android's decoder throw
        // IllegalArgumentException before verification starts.
        byte[] signBytes = Base64.decode(sign, Base64.DEFAULT);

        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initVerify(this.publicKey);
        sig.update(dataBytes);
        // Returns false on a mismatch. A malformed signature can throw SignatureException instead.
        return sig.verify(signBytes);
    }
}
