// Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" that keeps in memory the AES keys (KeyGenParameterSpec) and the RSA key pairs
// with a self-signed X.509 certificate (KeyPairGeneratorSpec) it generates, by alias, for lookup
// and deletion through KeyStore.getInstance("AndroidKeyStore"). install() gives a fresh keystore.
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {

    /**
     * Alias -> {key, certificate}: an AES key has no certificate; an RSA entry keeps its private key.
     */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        add("KeyStore", "AndroidKeyStore", Store::new);
        add("KeyGenerator", "AES", AesGenerator::new);
        add("KeyPairGenerator", "RSA", RsaGenerator::new);
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, AndroidKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    private final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entries.get(alias);
            // Gives the software key itself, whose getEncoded yields the key material; keys of the
            // device keystore keep it inside and give null there.
            return entry == null ? null : (Key) entry[0];
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : (Certificate) entry[1];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        /**
         * Any stream is ignored here, while the device keystore accepts only a null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The keystore lives in the device: nothing to read
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Null even for a certificate held here, where the device keystore finds the alias that
         * holds it.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Null for every alias here; the device keystore reports when the entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Importing throws here, while the device keystore also takes keys and certificates that
         * the app sets.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated in the keystore");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated in the keystore");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are generated in the keystore");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore does not leave the device");
        }
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                // Only the alias and key size of the spec are used; its purposes, block modes and
                // paddings, which the device keystore enforces on every use, are ignored.
                entries.put(spec.getKeystoreAlias(), new Object[]{key, null});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec))
                throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec required");
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyPairGeneratorSpec required");
        }

        /**
         * The pair, with a certificate for its public key that the pair signs itself.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Always 2048 bits, whatever size the spec asks for, where the device keystore
                // honours the spec's key size.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();

                AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
                X500Name subject = X500Name.getInstance(spec.getSubjectDN().getEncoded());
                V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
                tbs.setSerialNumber(new ASN1Integer(spec.getSerialNumber()));
                tbs.setIssuer(subject);
                tbs.setSubject(subject);
                tbs.setStartDate(new Time(spec.getStartDate()));
                tbs.setEndDate(new Time(spec.getEndDate()));
                tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
                tbs.setSignature(sha256WithRsa);
                TBSCertificate toSign = tbs.generateTBSCertificate();

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(pair.getPrivate());
                signature.update(toSign.getEncoded(ASN1Encoding.DER));
                byte[] der = new DERSequence(new ASN1Encodable[]{toSign, sha256WithRsa, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
                Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

                entries.put(spec.getKeystoreAlias(), new Object[]{pair.getPrivate(), certificate});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
