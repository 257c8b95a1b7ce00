/*
 * One test builds each envelope with CipherUtil and takes it apart again: the AES block through
 * CipherUtil's own decoder, and the RSA block through the JDK's Cipher and Signature with the
 * counterpart keys AppServer holds. That way the wire format is checked without relying on
 * CipherUtil's reading code.
 */
package com.renbenix.stub.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbenix.util.CipherUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The protocol's two envelopes (CipherUtil, com.renbenix.util): the AES block round-trips, and the RSA
 * block made with the key pair of asset qmkey.txt opens with the server's private key and carries a
 * signature the client's public key checks. In this package to read the server replacement's keys.
 */
@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {

    @Test
    public void aesBlockRoundTripsAndRsaBlockOpensWithTheServerKey() throws Exception {
        String key = "0123456789abcdef", iv = "fedcba9876543210";
        // Mixing Chinese and ASCII makes the round trip also cover multi-byte UTF-8 characters.
        String plain = "{\"user_tel\":\"13800000001\",\"msg\":\"你好 hello\"}";
        String block = CipherUtil.makeAESBlock(plain, key, iv);
        // Only Base64 alphabet characters are allowed, so the block carries no line breaks or
        // spaces.
        assertTrue(block.matches("[A-Za-z0-9+/=]+"));
        assertEquals(plain, CipherUtil.getDataFromAES(block, key, iv));
        // Only the last key character differs, and the test asserts inequality alone, so either a
        // null result or garbled text passes.
        assertNotEquals(plain, CipherUtil.getDataFromAES(block, "0123456789abcdeX", iv));
        // Text that is not Base64 gives null rather than an exception.
        assertNull(CipherUtil.getDataFromAES("not base64 at all!", key, iv));

        // The RSA block that carries such a key and IV to the server in /app/init.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("qmkey.txt");
        JSONObject keys = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        in.close();
        block = CipherUtil.makeRSABlock(key, keys.getString("server_public_key"),
                keys.getString("client_private_key"));
        // Base64 text never contains a colon, so one colon splits the block into exactly two
        // fields: the encrypted key first, then the signature.
        String[] parts = block.split(":");
        assertEquals(2, parts.length);

        KeyFactory rsa = KeyFactory.getInstance("RSA");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(AppServer.SERVER_PRIVATE_KEY))));
        // Decrypting with the server's private key only works if the block was encrypted with the
        // matching public key from the asset.
        byte[] opened = c.doFinal(Base64.getDecoder().decode(parts[0]));
        assertEquals(key, new String(opened, StandardCharsets.UTF_8));

        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(rsa.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(AppServer.CLIENT_PUBLIC_KEY))));
        // The signature is checked over the plain key bytes just opened, not over the encrypted
        // field.
        check.update(opened);
        assertTrue(check.verify(Base64.getDecoder().decode(parts[1])));

        // A broken key gives no block.
        assertNull(CipherUtil.makeRSABlock(key, "AAAA", keys.getString("client_private_key")));
    }
}
