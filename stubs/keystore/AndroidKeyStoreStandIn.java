/*
 * Registers a JCA provider named AndroidKeyStore whose KeyGenerator, KeyStore and SecretKeyFactory
 * all share one static in-memory map from alias to key, so generating again under an alias
 * replaces the earlier key, and install or uninstall empties it. Test hooks set the security level
 * that KeyInfo reports and mark keys invalidated by a new biometric enrolment.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Stand-in for the Android Keystore (a device: the secure hardware that keeps app keys). Registered
 * as the JCA provider "AndroidKeyStore", it offers the KeyStore "AndroidKeyStore", the KeyGenerator
 * "AES" that takes a KeyGenParameterSpec, and the SecretKeyFactory "AES" that answers KeyInfo.
 * Keys are real random AES keys that the JDK's AES/GCM Cipher uses; KeyInfo describes each key as
 * its spec asked. Tests can make the device report a weaker security level (a finding), or enrol
 * a new biometric, which permanently invalidates the keys whose spec asked for that: using such a
 * key then fails with KeyPermanentlyInvalidatedException (inside the provider's exception).
 */
public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    /** The security level the device reports for its keys. */
    public static volatile int reportedSecurityLevel;

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        add("KeyStore", "AndroidKeyStore", Store::new);
        add("KeyGenerator", "AES", Generator::new);
        add("SecretKeyFactory", "AES", Factory::new);
    }

    /** Installs an empty Keystore of a device with a Trusted Execution Environment. */
    public static void install() {
        KEYS.clear();
        reportedSecurityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Removes the Keystore again, so that it does not outlive the test that installed it. */
    public static void uninstall() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
    }

    /** A new biometric is enrolled: keys bound to the enrolled set become permanently invalid. */
    public static void enrollNewBiometric() {
        for (StoredKey key : KEYS.values()) {
            key.invalidated |= key.spec.isUserAuthenticationRequired() && key.spec.isInvalidatedByBiometricEnrollment();
        }
    }

    private void add(String type, String algorithm, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return factory.get();
            }
        });
    }

    static final class StoredKey implements SecretKey {
        final KeyGenParameterSpec spec;
        final byte[] material;
        volatile boolean invalidated;

        StoredKey(KeyGenParameterSpec spec, byte[] material) {
            this.spec = spec;
            this.material = material;
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }

        /**
         * This stub gives "RAW" here and the raw key bytes from getEncoded, unlike the Android
         * Keystore, whose keys give null from both because their material never leaves the
         * keystore. The JDK's own AES cipher relies on those bytes to use the key.
         */
        @Override public String getFormat() { return "RAW"; }

        /** The material goes only to the cipher that uses the key; an invalidated key is refused. */
        @Override public byte[] getEncoded() {
            if (invalidated) {
                throw new ProviderException("Key not usable", new KeyPermanentlyInvalidatedException());
            }
            return material.clone();
        }
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] material = new byte[(spec.getKeySize() < 0 ? 128 : spec.getKeySize()) / 8];
            new SecureRandom().nextBytes(material);
            StoredKey key = new StoredKey(spec, material);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The Android Keystore accepts imported key entries, while this stub refuses every way of
         * storing one, so only keys made by its KeyGenerator reach the map.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads with null");
        }
    }

    static final class Factory extends SecretKeyFactorySpi {
        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are created with KeyGenerator");
        }

        @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("Not supported");
        }

        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type) throws InvalidKeySpecException {
            if (!(key instanceof StoredKey) || type != KeyInfo.class) throw new InvalidKeySpecException("KeyInfo of Keystore keys only");
            KeyGenParameterSpec spec = ((StoredKey) key).spec;
            int level = reportedSecurityLevel;
            boolean secure = level != KeyProperties.SECURITY_LEVEL_SOFTWARE;
            boolean auth = spec.isUserAuthenticationRequired();
            return new KeyInfo(spec.getKeystoreAlias(), secure, KeyProperties.ORIGIN_GENERATED,
                    ((StoredKey) key).material.length * 8, spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                    spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(), auth,
                    spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(),
                    auth && secure, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), level, spec.getMaxUsageCount());
        }
    }
}
