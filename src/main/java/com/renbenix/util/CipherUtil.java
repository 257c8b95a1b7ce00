/*
 * Static helpers that seal text either symmetrically with session strings or with an RSA key pair,
 * turning any exception into a null result. AES encryption and decryption share one private Cipher
 * builder, and RSA keys pass through a shared decoder that strips PEM armour.
 */
package com.renbenix.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two envelopes of the app server protocol. Every failure gives null.
 * <ul>
 * <li>AES block (request bodies and reply data): AES/CBC/PKCS5Padding over the UTF-8 text, key and
 * IV being the UTF-8 bytes of the session strings (AESUtil, 16 characters each), written as
 * standard Base64 without line breaks.</li>
 * <li>RSA block (the session key and IV in /app/init): {@code base64(c) + ":" + base64(s)}, where c
 * is RSA/ECB/PKCS1Padding of the UTF-8 text under the server's public key and s the SHA256withRSA
 * signature of the same bytes under the client's private key. The server opens c with its private
 * key and checks s with the client's public key. Keys are Base64 DER (X.509 public, PKCS#8
 * private); PEM armour lines and white space are ignored.</li>
 * </ul>
 */
public class CipherUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    public static String makeAESBlock(String plain, String key, String iv) {
        try {
            // getBytes throws on a null plain, and init throws unless the key bytes number 16, 24
            // or 32 and the IV bytes 16; each of these cases lands in the catch and gives null.
            byte[] out = aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(UTF8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDataFromAES(String cipherText, String key, String iv) {
        try {
            // DEFAULT decoding also accepts line breaks. A wrong key or IV usually fails the
            // padding check and gives null rather than text.
            byte[] out = aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            return new String(out, UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String makeRSABlock(String data, String serverPublicKey, String clientPrivateKey) {
        try {
            byte[] plain = data.getBytes(UTF8);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(keyBytes(serverPublicKey)));
            PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes(clientPrivateKey)));

            Cipher cipher = Cipher.getInstance(RSA_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 caps the input at the modulus size minus 11 bytes, for example 245 bytes
            // for a 2048-bit key; longer data throws, and the method returns null.
            byte[] sealed = cipher.doFinal(plain);

            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(privateKey);
            // The signature covers the plain bytes, not the sealed ones, so the receiver must
            // decrypt before it can verify.
            signature.update(plain);
            byte[] signed = signature.sign();

            return Base64.encodeToString(sealed, Base64.NO_WRAP) + ":" + Base64.encodeToString(signed, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String key, String iv) throws Exception {
        // A fresh Cipher for each call keeps callers on different threads from sharing cipher
        // state.
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(iv.getBytes(UTF8)));
        return cipher;
    }

    private static byte[] keyBytes(String key) {
        // The first pattern removes armour lines such as -----BEGIN PUBLIC KEY-----, and the
        // second removes the newlines between Base64 lines before decoding.
        String body = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.decode(body, Base64.DEFAULT);
    }
}
