/*
 * Static helpers built on the AndroidKeyStore provider. AES-CBC keys are created on demand and
 * used to encrypt and decrypt strings, with the IV stored in front of the ciphertext and the
 * result Base64-encoded. Further helpers read a stored certificate, check for or delete an alias,
 * create a legacy RSA key pair, read a device identifier, shift characters and require a screen
 * lock. The keystore object is loaded once and cached for the key-creation and delete paths, while
 * hasKey and getCertificate load their own instance.
 */
package com.obvobex.sdk;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

class SecurityHelper {

    /**
     * Loaded on first use by getKeyStore and then reused by getOrCreateKey and deleteKey.
     */
    private static KeyStore keyStore;

    @SuppressLint("NewApi")
    private static KeyStore getKeyStore() throws Exception {
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }

        return keyStore;
    }

    @SuppressLint("NewApi")
    static SecretKey getOrCreateKey(String alias) throws Exception {
        SecretKey secretKey = (SecretKey) getKeyStore().getKey(alias, new char[]{'0'});
        if (secretKey != null) {
            String algo = secretKey.getAlgorithm();
            if (!KeyProperties.KEY_ALGORITHM_AES.equals(algo)) {
                MIBLog.error("MIBSecurityHelper", "The algorithm associated to key '" + alias + "' is '" + algo + "' => should be " + KeyProperties.KEY_ALGORITHM_AES);
                return null;
            }

            return secretKey;
        }

        // -- create a new key

        KeyGenerator aesKeyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setUserAuthenticationRequired(false);

        aesKeyGen.init(builder.build());
        aesKeyGen.generateKey();
        // Reads the new key back from the keystore rather than keeping the key returned by
        // generateKey.
        return (SecretKey)getKeyStore().getKey(alias, new char[]{'0'});
    }

    @SuppressLint("NewApi")
    private static Certificate getCertificate(String keyAlias) {
        MIBLog.logEnter("MIBSecurityHelper");

        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null); // == null to verify if key exists
            if( key == null ) {
                MIBLog.warn("MIBSecurityHelper", "No key found under alias: " + keyAlias);
                return null;
            }

            return keyStore.getCertificate(keyAlias);
        }
        catch (Exception e)
        {
            MIBLog.error("MIBSecurityHelper", e.getMessage(), e);
            return null;
        }
    }

    static String getCertificateBase64(String keyAlias) {

        MIBLog.logEnter("MIBSecurityHelper");

        String b64EncodeCertif;

        Certificate certif = SecurityHelper.getCertificate(keyAlias);
        if( certif == null )
            return null ;

        try {
            // NO_WRAP keeps the encoded certificate on one line with no line breaks.
            b64EncodeCertif = Base64.encodeToString(certif.getEncoded(), Base64.NO_WRAP);

        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return b64EncodeCertif;
    }

    /**
     * Reports whether the alias exists, whatever kind of entry it holds; a keystore error is
     * logged and gives false.
     */
    static boolean hasKey(String keyAlias) {

        MIBLog.logEnter("MIBSecurityHelper");

        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(keyAlias);
        }
        catch (Exception e)
        {
            MIBLog.error("MIBSecurityHelper", e.getMessage(), e);
        }

        return false;
    }

    static void deleteKey(String keyAlias) throws Exception {
        getKeyStore().deleteEntry(keyAlias);
    }

    @SuppressLint("NewApi")
    @Deprecated
    static boolean createKey(Context context, String keyAlias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        MIBLog.logEnter("MIBSecurityHelper");

        if( hasKey(keyAlias) ) { // key already exists
            MIBLog.verbose("MIBSecurityHelper", "key already exists");
            return false;
        }

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        final KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.valueOf(Math.abs(keyAlias.hashCode())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        kpg.initialize(keyPairGeneratorSpec);
        kpg.generateKeyPair();

        return true;
    }

    /**
     * The cipher picks a random IV, which is written in front of the ciphertext. For 5 bytes of
     * UTF-8 input, PKCS7 pads to 16, giving 16 + 16 = 32 bytes and 44 Base64 characters. Any
     * failure is logged and returns null.
     */
    static String encrypt(String alias, String clearText) {
        try {
            SecretKey key = getOrCreateKey(alias);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, key);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(aesCipher.getIV());
            os.write(aesCipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("MIBSecurityHelper", "Aes encryption failure", e);
        }

        return null;
    }

    /**
     * Reverses encrypt: after Base64 decoding, the first 16 bytes are the IV and the rest is the
     * ciphertext. Any failure, such as wrong padding or a key mismatch, is logged and returns
     * null.
     */
    static String decrypt(String alias, String cipherText) {
        try {
            SecretKey key = getOrCreateKey(alias);
            byte[] cipherTextWithIv = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] iv = Arrays.copyOfRange(cipherTextWithIv, 0, 16);
            byte[] cipherBytes = Arrays.copyOfRange(cipherTextWithIv, 16, cipherTextWithIv.length);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] clearTxtBytes = aesCipher.doFinal(cipherBytes);
            // Decodes with the platform default charset, while encrypt used UTF-8.
            return new String(clearTxtBytes);
        } catch (Exception e) {
            Log.e("MIBSecurityHelper", "Aes decryption failure", e);
        }

        return null;
    }

    /**
     * Reads Build.SERIAL by reflection. If it is empty, or the lookup throws, the Settings.Secure
     * ANDROID_ID is returned instead.
     */
    static String getDeviceSerial(Context context) {
        MIBLog.logEnter("MIBSecurityHelper");

        try {
            String android_id = (String) Build.class.getField("SERIAL").get(null);
            if (TextUtils.isEmpty(android_id))
                android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            return android_id;

        } catch (Exception ignored) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

     /**
      * Adds 6 to each UTF-16 char, so "ab" becomes "gh"; an empty string is returned as it is.
      */
     static String shiftChars(String s) {
        MIBLog.logEnter("MIBSecurityHelper");
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i<sb.length(); i++) {
            sb.setCharAt(i, (char) (sb.charAt(i)+ 6));
        }
        return sb.toString();
    }

     /**
      * Throws DEVICE_HAS_NO_AUTHENTICATION when the keyguard service is missing or no secure lock
      * such as a PIN, pattern or password is set.
      */
     static void checkDeviceSecure(Context context) throws MIBException {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null || !keyguardManager.isDeviceSecure())
            throw new MIBException(MIBError.Name.DEVICE_HAS_NO_AUTHENTICATION);
    }



}
