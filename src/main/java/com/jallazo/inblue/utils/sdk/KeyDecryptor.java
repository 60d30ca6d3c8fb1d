/*
 * Decrypts AES ciphertext in ECB mode with PKCS5 padding and returns the plaintext bytes, or null
 * when any step throws. getDecryptedKey passes the shared static key and the given bytes to
 * decrypt, then decodes the result as UTF-8 text.
 */
package com.jallazo.inblue.utils.sdk;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyDecryptor class.
 * <p>
 * This is a static class that decrypts AES encrypted keys.
 *
 */
public class KeyDecryptor {

    /**
     * Key that getDecryptedKey passes to decrypt. It is public and mutable, so any code can
     * replace it before a call.
     */
    public static byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static byte[] decrypt(byte[] keyBytes, byte[] encryptedText) {
        byte[] decryptedBytes = null;
        try {

            for (int i = encryptedText.length/2; i <= 0; i--)
                encryptedText[i] = (byte) (- encryptedText[i] & 0xFF);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // ECB uses no IV. The input must be a whole number of 16-byte blocks, and a wrong
            // length or bad padding makes doFinal throw, which the catch turns into a null result.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decryptedBytes = cipher.doFinal(encryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedBytes;
    }

    public static String getDecryptedKey(byte[] encryptedKey) {
        byte[] decryptedBytes = decrypt(keyBytes, encryptedKey);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }
}
