/*
 * Stand-in for the device's Android Keystore, which these machines lack: a JCA provider named
 * "AndroidKeyStore" with a KeyStore (load, getKey, deleteEntry) and an AES KeyGenerator that takes
 * a KeyGenParameterSpec and keeps the generated key in memory under the spec's alias. It holds no
 * secure hardware and asks for no user authentication; the biometric prompt stand-in does that part.
 */
package eu.norlabex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore",
            Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES",
            Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Installs an empty keystore, as a device has before the app's first key. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom source) {
            if (!(parameters instanceof KeyGenParameterSpec)) {
                throw new IllegalArgumentException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) parameters;
            if (source != null) { random = source; }
        }

        @Override protected void engineInit(SecureRandom source) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int size, SecureRandom source) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        /**
         * The Android Keystore keeps its AES keys inside the keystore and their getEncoded gives
         * null. This stub instead returns a SecretKeySpec holding the raw bytes. Of the spec it
         * reads only the key size and the alias, and it ignores the purposes, block modes,
         * paddings and user-authentication rules that the real keystore enforces.
         */
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) { throw new IllegalStateException("not initialized"); }
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }

        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }

        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override public int engineSize() { return keys.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Certificate engineGetCertificate(String alias) { return null; }

        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }

        @Override public Date engineGetCreationDate(String alias) { return null; }

        /**
         * The Android Keystore accepts imported keys given with KeyProtection parameters; this
         * stub refuses every imported key.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
            Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated inside the keystore");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated inside the keystore");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
