/*
 * Maps the fully qualified names of Bouncy Castle provider and OpenPGP classes to loaded Class
 * objects, which callers obtain by name through getClass. The string constants serve both as the
 * names to load and as the cache keys. Class initialization preloads thirty-three of them and
 * fails if any is absent, while getClass loads any other name on first request and caches it. The
 * cache is shared across threads and only grows; no code here removes an entry.
 */
package com.garletia.modules.cryptography.internal.pgp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.MuleRuntimeException;

public class BouncyCastleClasses {

    /**
     * JCA provider name paired with the class name on the next line; a plain name, never loaded as
     * a class.
     */
    public static final String BC_SECURITY_PROVIDER_NAME =  "BC";
    public static final String BC_SECURITY_PROVIDER =  "org.bouncycastle.jce.provider.BouncyCastleProvider";
    /**
     * FIPS counterpart of the pair above. Neither provider class is preloaded below, so this class
     * initializes whether or not either is on the class path; only a getClass call with that name
     * needs it.
     */
    public static final String BCFIPS_SECURITY_PROVIDER_NAME =  "BCFIPS";
    public static final String BCFIPS_SECURITY_PROVIDER =  "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";
    /**
     * From here on the constants are class names used both as Class.forName arguments and as cache
     * keys, so a misspelled name only fails when it is loaded.
     */
    public static final String HASH_ALGORITHM_TAGS = "org.bouncycastle.bcpg.HashAlgorithmTags";
    public static final String PGP_DIGEST_CALCULATOR_PROVIDER = "org.bouncycastle.openpgp.operator.PGPDigestCalculatorProvider";
    public static final String PGP_EXCEPTION = "org.bouncycastle.openpgp.PGPException";
    public static final String PGP_PUBLIC_KEY = "org.bouncycastle.openpgp.PGPPublicKey";
    /**
     * This name, PGP_PUBLIC_KEY_PACKET and PUBLIC_KEY_DATA_DECRYPTOR_FACTORY, like
     * HASH_ALGORITHM_TAGS above, are not preloaded; the first getClass call for each loads it.
     */
    public static final String PGP_SECRET_KEY = "org.bouncycastle.openpgp.PGPSecretKey";
    public static final String PGP_PRIVATE_KEY = "org.bouncycastle.openpgp.PGPPrivateKey";
    public static final String PGP_PUBLIC_KEY_PACKET = "org.bouncycastle.bcpg.PublicKeyPacket";
    public static final String PGP_OBJECT_FACTORY = "org.bouncycastle.openpgp.PGPObjectFactory";
    public static final String PUBLIC_KEY_DATA_DECRYPTOR_FACTORY = "org.bouncycastle.openpgp.operator.PublicKeyDataDecryptorFactory";
    public static final String PGP_SIGNATURE = "org.bouncycastle.openpgp.PGPSignature";
    public static final String PGP_SIGNATURE_GENERATOR = "org.bouncycastle.openpgp.PGPSignatureGenerator";
    public static final String PGP_SIGNATURE_LIST = "org.bouncycastle.openpgp.PGPSignatureList";
    public static final String PGP_ONE_PASS_SIGNATURE = "org.bouncycastle.openpgp.PGPOnePassSignature";
    public static final String PGP_ONE_PASS_SIGNATURE_LIST = "org.bouncycastle.openpgp.PGPOnePassSignatureList";
    public static final String PGP_COMPRESSED_DATA = "org.bouncycastle.openpgp.PGPCompressedData";
    public static final String PGP_LITERAL_DATA = "org.bouncycastle.openpgp.PGPLiteralData";
    public static final String PGP_ENCRYPTED_DATA_LIST = "org.bouncycastle.openpgp.PGPEncryptedDataList";
    public static final String PGP_PUBLIC_KEY_ENCRYPTED_DATA = "org.bouncycastle.openpgp.PGPPublicKeyEncryptedData";
    public static final String PGP_UTIL = "org.bouncycastle.openpgp.PGPUtil";
    /**
     * This and the next five operator names are loaded only on demand, while
     * JCE_PGP_DATA_ENCRYPTOR_BUILDER and the Jca content signer and verifier names below are
     * preloaded.
     */
    public static final String PGP_DATA_ENCRYPTOR_BUILDER = "org.bouncycastle.openpgp.operator.PGPDataEncryptorBuilder";
    public static final String PGP_KEY_ENCRYPTION_METHOD_GENERATOR = "org.bouncycastle.openpgp.operator.PGPKeyEncryptionMethodGenerator";
    public static final String PGP_CONTENT_SIGNER_BUILDER = "org.bouncycastle.openpgp.operator.PGPContentSignerBuilder";
    public static final String PGP_SIGNATURE_SUBPACKET_GENERATOR = "org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator";
    public static final String PGP_SIGNATURE_SUBPACKET_VECTOR = "org.bouncycastle.openpgp.PGPSignatureSubpacketVector";
    public static final String PGP_CONTENT_VERIFIER_BUILDER_PROVIDER = "org.bouncycastle.openpgp.operator.PGPContentVerifierBuilderProvider";
    public static final String PGP_PBE_SECRET_KEY_DECRYPTOR = "org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor";
    public static final String PGP_PUBLIC_KEY_RING_COLLECTION = "org.bouncycastle.openpgp.PGPPublicKeyRingCollection";
    public static final String PGP_SECRET_KEY_RING_COLLECTION = "org.bouncycastle.openpgp.PGPSecretKeyRingCollection";
    public static final String PGP_PUBLIC_KEY_RING = "org.bouncycastle.openpgp.PGPPublicKeyRing";
    public static final String PGP_SECRET_KEY_RING = "org.bouncycastle.openpgp.PGPSecretKeyRing";
    public static final String JCA_PGP_OBJECT_FACTORY = "org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory";
    public static final String JCE_PGP_DATA_ENCRYPTOR_BUILDER = "org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder";
    public static final String JCA_PGP_DIGEST_CALCULATOR_PROVIDER_BUILDER = "org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder";
    public static final String JCE_PUBLIC_KEY_KEY_ENCRYPTION_METHOD_GENERATOR = "org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator";
    /**
     * Loaded on demand only, unlike all the neighbouring Jce and Jca names, which are preloaded.
     */
    public static final String JCE_PUBLIC_KEY_DATA_DECRYPTOR_FACTORY_BUILDER = "org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder";
    public static final String JCA_PGP_CONTENT_SIGNER_BUILDER = "org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder";
    public static final String JCA_PGP_CONTENT_VERIFIER_BUILDER_PROVIDER = "org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider";
    public static final String JCA_KEY_FINGERPRINT_CALCULATOR = "org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator";
    public static final String JCE_PBE_SECRET_KEY_DECRYPTOR_BUILDER = "org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder";
    /**
     * Interface name, loaded on demand; the Jca implementation above is preloaded.
     */
    public static final String KEY_FINGERPRINT_CALCULATOR = "org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator";
    public static final String PGP_ENCRYPTED_DATA_GENERATOR = "org.bouncycastle.openpgp.PGPEncryptedDataGenerator";
    public static final String PGP_COMPRESSED_DATA_GENERATOR = "org.bouncycastle.openpgp.PGPCompressedDataGenerator";
    public static final String PGP_LITERAL_DATA_GENERATOR = "org.bouncycastle.openpgp.PGPLiteralDataGenerator";
    public static final String ARMORED_OUTPUT_STREAM = "org.bouncycastle.bcpg.ArmoredOutputStream";
    public static final String BCPG_OUTPUT_STREAM = "org.bouncycastle.bcpg.BCPGOutputStream";

    /**
     * A ConcurrentHashMap lets getClass add entries from several threads after initialization; its
     * computeIfAbsent runs the loader atomically per key, so concurrent first calls for one name
     * do not both store a result.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();

    static {
        // Eager loading makes a missing Bouncy Castle class surface when this class is first
        // initialized. Loading stops at the first absent name, so names later in the list are not
        // attempted.
        try {
            // One-argument Class.forName resolves with this class's own loader and also
            // initializes the loaded class.
            CLASS_CACHE.put(PGP_PUBLIC_KEY, Class.forName(PGP_PUBLIC_KEY));
            CLASS_CACHE.put(PGP_PRIVATE_KEY, Class.forName(PGP_PRIVATE_KEY));
            CLASS_CACHE.put(PGP_SIGNATURE, Class.forName(PGP_SIGNATURE));
            CLASS_CACHE.put(PGP_SIGNATURE_GENERATOR, Class.forName(PGP_SIGNATURE_GENERATOR));
            CLASS_CACHE.put(PGP_SIGNATURE_LIST, Class.forName(PGP_SIGNATURE_LIST));
            CLASS_CACHE.put(PGP_ONE_PASS_SIGNATURE, Class.forName(PGP_ONE_PASS_SIGNATURE));
            CLASS_CACHE.put(PGP_ONE_PASS_SIGNATURE_LIST, Class.forName(PGP_ONE_PASS_SIGNATURE_LIST));
            CLASS_CACHE.put(PGP_COMPRESSED_DATA, Class.forName(PGP_COMPRESSED_DATA));
            CLASS_CACHE.put(PGP_LITERAL_DATA, Class.forName(PGP_LITERAL_DATA));
            CLASS_CACHE.put(PGP_ENCRYPTED_DATA_LIST, Class.forName(PGP_ENCRYPTED_DATA_LIST));
            CLASS_CACHE.put(PGP_PUBLIC_KEY_ENCRYPTED_DATA, Class.forName(PGP_PUBLIC_KEY_ENCRYPTED_DATA));
            CLASS_CACHE.put(PGP_UTIL, Class.forName(PGP_UTIL));
            CLASS_CACHE.put(PGP_EXCEPTION, Class.forName(PGP_EXCEPTION));
            CLASS_CACHE.put(JCA_PGP_OBJECT_FACTORY, Class.forName(JCA_PGP_OBJECT_FACTORY));
            CLASS_CACHE.put(JCE_PGP_DATA_ENCRYPTOR_BUILDER, Class.forName(JCE_PGP_DATA_ENCRYPTOR_BUILDER));
            CLASS_CACHE.put(JCE_PUBLIC_KEY_KEY_ENCRYPTION_METHOD_GENERATOR, Class.forName(JCE_PUBLIC_KEY_KEY_ENCRYPTION_METHOD_GENERATOR));
            CLASS_CACHE.put(JCA_PGP_CONTENT_SIGNER_BUILDER, Class.forName(JCA_PGP_CONTENT_SIGNER_BUILDER));
            CLASS_CACHE.put(JCA_PGP_CONTENT_VERIFIER_BUILDER_PROVIDER, Class.forName(JCA_PGP_CONTENT_VERIFIER_BUILDER_PROVIDER));
            CLASS_CACHE.put(JCA_KEY_FINGERPRINT_CALCULATOR, Class.forName(JCA_KEY_FINGERPRINT_CALCULATOR));
            CLASS_CACHE.put(JCE_PBE_SECRET_KEY_DECRYPTOR_BUILDER, Class.forName(JCE_PBE_SECRET_KEY_DECRYPTOR_BUILDER));
            CLASS_CACHE.put(PGP_PBE_SECRET_KEY_DECRYPTOR, Class.forName(PGP_PBE_SECRET_KEY_DECRYPTOR));
            CLASS_CACHE.put(PGP_ENCRYPTED_DATA_GENERATOR, Class.forName(PGP_ENCRYPTED_DATA_GENERATOR));
            CLASS_CACHE.put(PGP_COMPRESSED_DATA_GENERATOR, Class.forName(PGP_COMPRESSED_DATA_GENERATOR));
            CLASS_CACHE.put(PGP_LITERAL_DATA_GENERATOR, Class.forName(PGP_LITERAL_DATA_GENERATOR));
            CLASS_CACHE.put(ARMORED_OUTPUT_STREAM, Class.forName(ARMORED_OUTPUT_STREAM));
            CLASS_CACHE.put(BCPG_OUTPUT_STREAM, Class.forName(BCPG_OUTPUT_STREAM));
            CLASS_CACHE.put(PGP_PUBLIC_KEY_RING_COLLECTION, Class.forName(PGP_PUBLIC_KEY_RING_COLLECTION));
            CLASS_CACHE.put(PGP_SECRET_KEY_RING_COLLECTION, Class.forName(PGP_SECRET_KEY_RING_COLLECTION));
            CLASS_CACHE.put(PGP_PUBLIC_KEY_RING, Class.forName(PGP_PUBLIC_KEY_RING));
            CLASS_CACHE.put(PGP_SECRET_KEY_RING, Class.forName(PGP_SECRET_KEY_RING));
            CLASS_CACHE.put(PGP_DIGEST_CALCULATOR_PROVIDER, Class.forName(PGP_DIGEST_CALCULATOR_PROVIDER));
            CLASS_CACHE.put(JCA_PGP_DIGEST_CALCULATOR_PROVIDER_BUILDER, Class.forName(JCA_PGP_DIGEST_CALCULATOR_PROVIDER_BUILDER));
            CLASS_CACHE.put(PGP_OBJECT_FACTORY, Class.forName(PGP_OBJECT_FACTORY));
        } catch (ClassNotFoundException e) {
            // A static initializer may not throw a checked exception, so it is wrapped; the JVM
            // then raises ExceptionInInitializerError on first use, and later uses of this class
            // get NoClassDefFoundError.
            throw new MuleRuntimeException(e);
        }
    }

    // Returns the cached Class for the given name, loading it on first use
    public static Class<?> getClass(String className) {
        // A hit returns the stored Class without loading, for preloaded names or earlier calls.
        // Any string works, not just these constants; for example, BC_SECURITY_PROVIDER is added
        // on its first request. A null name makes the ConcurrentHashMap throw
        // NullPointerException.
        return CLASS_CACHE.computeIfAbsent(className, name -> {
            try {
                // Same loader and initialization as the static block, so preloaded and on-demand
                // names behave alike.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked because the mapping function cannot throw
                // ClassNotFoundException; nothing is cached, so a later call for the same name
                // tries loading again.
                throw new MuleRuntimeException(e);
            }
        });
    }

    // Private constructor to prevent instantiation
    private BouncyCastleClasses() {
    }
}
