/*
 * Registers, once per JVM, a JCA provider named AndroidKeyStore. Its KeyStore and AES KeyGenerator
 * share a static map of keys by alias, kept only for the JVM's life.
 */
package standin;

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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * STAND-IN for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyStore keeps secret keys in memory and whose AES KeyGenerator takes a
 * KeyGenParameterSpec (alias, size) and stores the key under that alias. The crypto is the JDK's.
 * Installed by the host's part (tests, example); the app itself never names it.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    private static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Installs the provider once per JVM. */
    public static synchronized void instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** KeyStore "AndroidKeyStore": the generated keys, by alias. */
    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLAVES.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        /**
         * Both arguments are ignored here, unlike the Android Keystore, which rejects a non-null
         * stream or password.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        // Certificates and import/export are not part of the stand-in.
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** KeyGenerator "AES" of "AndroidKeyStore": the JDK's AES key, kept under the spec's alias. */
    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                // Only the alias and size are read. Unlike the Android Keystore, the spec's
                // purposes, modes and padding are not enforced, and the key's bytes can be read.
                jdk.init(spec.getKeySize());
                SecretKey clave = jdk.generateKey();
                CLAVES.put(spec.getKeystoreAlias(), clave);
                return clave;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
