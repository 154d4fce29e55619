/*
 * Stand-in for the device's "AndroidKeyStore" provider, which the Robolectric JVM lacks. It
 * keeps keys in memory for the life of the JVM: an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec (its alias, and its curve, P-256 by default) and stores the private key
 * with a minimal self-signed certificate, and the KeyStore that lists and returns those entries,
 * so SHA256withECDSA signing works as on a device.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the real AndroidKeyStore, keys here are ordinary software keys that can be read out
 * through getPrivateKey, entries live only in this class's map and are gone when the JVM exits,
 * and each alias holds exactly one private key entry.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    /** alias -> entry, for this class; install hands the entries on to a sandbox's reload. */
    private static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new ConcurrentHashMap<>();

    @SuppressWarnings("deprecation")
    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "Stand-in for the Android Keystore (in memory)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        // Only EC key pair generation is registered; the real provider also generates RSA key
        // pairs and, through KeyGenerator, AES and HMAC keys.
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Idempotent. A Robolectric sandbox that loads this class again gets its own provider (which
     * knows that sandbox's KeyGenParameterSpec) holding the keys already made in this JVM.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current instanceof AndroidKeyStoreStandIn) return;
        if (current != null) {
            // A real AndroidKeyStore provider, if the host has one, is left alone.
            if (!current.getClass().getName().equals(AndroidKeyStoreStandIn.class.getName())) return;
            try {
                KeyStore old = KeyStore.getInstance("AndroidKeyStore", current);
                old.load(null);
                for (String alias : Collections.list(old.aliases())) {
                    KEYS.put(alias, (KeyStore.PrivateKeyEntry) old.getEntry(alias, null));
                }
            } catch (Exception e) {
                throw new IllegalStateException("AndroidKeyStore stand-in cannot take over", e);
            }
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Of the spec only the alias and the algorithm parameters are read; key size, purposes,
         * digests, validity dates and user authentication, which the real generator applies, are
         * ignored, as is the SecureRandom.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{selfSigned(pair, spec.getKeystoreAlias())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = KEYS.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = KEYS.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = KEYS.get(alias);
            return entry == null ? null : entry.getCertificate();
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return KEYS.get(alias);
        }
        @Override public Date engineGetCreationDate(String alias) {
            // Gives the time of this call, not the time the key was made as the real keystore
            // does.
            return KEYS.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The real keystore stores trusted certificate entries; this one refuses them.
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : KEYS.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) return e.getKey();
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        /**
         * Both arguments are ignored; the real keystore rejects a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** An X.509 v1 certificate, CN=alias, signed by its own key with ecdsa-with-SHA256. */
    private static Certificate selfSigned(KeyPair pair, String alias) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE,
                0x3D, 0x04, 0x03, 0x02}));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 0x04, 0x03}),
                der(0x0C, alias.getBytes("UTF-8")))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86_400_000L)).getBytes("US-ASCII")),
                der(0x17, utc.format(new Date(now + 20L * 365 * 86_400_000L)).getBytes("US-ASCII")));
        byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, name,
                validity, name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
    }

    /** One DER element: tag, definite length, then the parts joined. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part, 0, part.length);
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 128) out.write(length);
        else if (length < 256) { out.write(0x81); out.write(length); }
        else { out.write(0x82); out.write(length >> 8); out.write(length); }
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }
}
