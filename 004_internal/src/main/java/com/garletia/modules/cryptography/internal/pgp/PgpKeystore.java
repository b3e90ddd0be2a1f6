/*
 * Loads PGP public and secret key rings from resource paths through reflective Bouncy Castle
 * calls, stores each key under its 64-bit key ID, and maps user IDs (principals) to those IDs. The
 * constructor reads the public ring, then the private ring, with both feeding one shared principal
 * map, and only then builds the reverse map and the shared passphrase decryptor builder. Callers
 * turn a principal or identifier into a key ID, fetch public keys, or unlock secret keys with an
 * explicit or registered passphrase. Missing keys or passphrases surface as ModuleException with
 * MISSING_KEY or PASSPHRASE.
 */
package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;
import com.garletia.modules.cryptography.internal.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Keystore to hold PGP keys.
 * <p>
 * keystore is thread-safe when concurrent gets are fired, but not
 * otherwise.
 */
public class PgpKeystore {

  /**
   * Keyed by the value of getKeyID, which the rest of this class calls a fingerprint; filled only
   * while the public keyring is read in the constructor.
   */
  private final Map<Long, Object> publicKeyMap;
  /**
   * Holds still-encrypted secret key objects by key ID; decryptPrivateKey unlocks them on each
   * call without caching the result.
   */
  private final Map<Long, Object> privateKeyMap;
  /**
   * Shared by public and private rings, so a principal found in both must resolve to the same key
   * ID or loading fails in processUserIds.
   */
  private final Map<String, Long> principalMap;
  /**
   * Inverse of principalMap, built once after both rings load; when one key ID has several
   * principals, only one survives, chosen by the map's iteration order.
   */
  private final Map<Long, String> fingerprintToPrincipalMap;
  /**
   * Filled by registerPassphrase and read by decryptPrivateKey when no passphrase is passed in.
   */
  private final Map<Long, String> passPhrasesMap;

  /**
   * A single builder shared by every decryptPrivateKey call; it is created at the end of the
   * constructor, so it is null only while keys are being read.
   */
  private Object PBESecretKeyDecryptorBuilder = null;

  /**
   * Created once when the class loads; readers pass it to the key ring constructors. A reflective
   * failure here raises MuleRuntimeException and fails class initialization.
   */
  public static final Object KEY_FINGERPRINT_CALCULATOR;

  static {
    try {
      Class<?> jcaKeyFingerprintCalculator = BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_KEY_FINGERPRINT_CALCULATOR);
      KEY_FINGERPRINT_CALCULATOR = jcaKeyFingerprintCalculator.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new MuleRuntimeException(e);
    }

  }

  /**
   * Either keyring path may be null, which leaves that key map empty; for example, a keystore with
   * only a public ring can encrypt but getPrivateKey throws MISSING_KEY.
   */
  public PgpKeystore(String publicKeyring, String privateKeyring) {

    publicKeyMap = new ConcurrentHashMap<>();
    privateKeyMap = new ConcurrentHashMap<>();
    principalMap = new ConcurrentHashMap<>();
    passPhrasesMap = new ConcurrentHashMap<>();
    fingerprintToPrincipalMap = new ConcurrentHashMap<>();

    if (publicKeyring != null) {
      readPublicKeys(publicKeyring);
    }

    if (privateKeyring != null) {
      readPrivateKeys(privateKeyring);
    }

    // Must follow both reads, because each one adds principals to principalMap.
    reversePrincipalMap();

    initializePbeSecretKeyDecryptorBuilder();
  }

  private synchronized void reversePrincipalMap() {
    this.principalMap.forEach((principal, fingerprint) -> {
      this.fingerprintToPrincipalMap.put(fingerprint, principal);
    });
  }

  /**
   * The getPrivateKey lookup throws MISSING_KEY for an unknown key ID, so no passphrase is ever
   * stored for a key that is not in the private ring. A second call for the same ID replaces the
   * earlier passphrase.
   */
  public synchronized void registerPassphrase(Long fingerprint, String passphrase) {
    // first check that the fingerprint is actually present
    getPrivateKey(fingerprint);

    passPhrasesMap.put(fingerprint, passphrase);
  }

  /**
   * Returns null, not an error, when no principal is known for the key ID.
   */
  public String getPrincipalFromFingerprint(Long fingerprint) {
    return fingerprintToPrincipalMap.get(fingerprint);
  }

  public Long getFingerprintFromPrincipal(String principal) {
    return principalMap.get(principal);
  }

  /**
   * Leaves resolution to the identifier, which receives this keystore so it can use the lookup
   * methods here.
   */
  public Long getFingerprintFromIdentifier(PgpAsymmetricKeyIdentifier keyIdentifier) {
    return keyIdentifier.getFingerprint(this);
  }

  public Object getPublicKey(Long fingerprint) {
    Object key = publicKeyMap.get(fingerprint);
    if (key == null) {
      I18nMessage message =
          I18nMessageFactory.createStaticMessage(String.format("Public key with fingerprint '%s' was not found", PgpEncrypter.formatKeyFingerprint(fingerprint)));
      throw new ModuleException(message, CryptoErrors.MISSING_KEY);
    }

    return key;
  }

  public boolean hasPrivateKey(Long fingerprint) {
    return privateKeyMap.get(fingerprint) != null;
  }

  public Object getPrivateKey(Long fingerprint) {
    Object key = privateKeyMap.get(fingerprint);
    if (key == null) {
      I18nMessage message =
          I18nMessageFactory.createStaticMessage(String.format("Private key with fingerprint '%s' was not found", PgpEncrypter.formatKeyFingerprint(fingerprint)));
      throw new ModuleException(message, CryptoErrors.MISSING_KEY);
    }

    return key;
  }

  /**
   * An explicit passphrase takes precedence; the registered one is only looked up when the
   * Optional is empty. On success it returns the unlocked private key extracted from the stored
   * secret key.
   */
  public Object decryptPrivateKey(Long fingerprint, Optional<String> passphrase) {
    Class<?> JcePBESecretKeyDecryptorBuilder = BouncyCastleClasses.getClass(BouncyCastleClasses.JCE_PBE_SECRET_KEY_DECRYPTOR_BUILDER);
    Class<?> PGPSecretKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY);
    Class<?> PBESecretKeyDecryptor = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PBE_SECRET_KEY_DECRYPTOR);

    Object encryptedKey = getPrivateKey(fingerprint);

    // orElseGet means passPhrasesMap is not consulted at all when a passphrase is supplied, even
    // an empty one.
    String passphraseText = passphrase.orElseGet(() -> passPhrasesMap.get(fingerprint));

    if (passphraseText == null) {
      I18nMessage message =
          I18nMessageFactory.createStaticMessage("Passphrase not available for key " + PgpEncrypter.formatKeyFingerprint(fingerprint));
      throw new ModuleException(message, CryptoErrors.PASSPHRASE);
    }

    try {
      // Use the BC security provider when applicable
      CryptoUtils.getBcSecurityProviderIfApplicable().ifPresent(provider -> {
        try {
          // Sets the provider on the shared builder, so the setting stays in place for later calls
          // made on this keystore.
          JcePBESecretKeyDecryptorBuilder.getDeclaredMethod("setProvider", Provider.class).invoke(PBESecretKeyDecryptorBuilder, provider);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
          throw new MuleRuntimeException(e1);
        }
      });

      Object secretKeyDecryptor =
          JcePBESecretKeyDecryptorBuilder.getDeclaredMethod("build", char[].class).invoke(PBESecretKeyDecryptorBuilder, (Object) passphraseText.toCharArray());
      return PGPSecretKey.getDeclaredMethod("extractPrivateKey", PBESecretKeyDecryptor).invoke(encryptedKey, secretKeyDecryptor);
    } catch (InvocationTargetException e) {
      // Securely handle the exception to avoid exposing internals
      String errorMessage = CryptoUtils.getSafeErrorMessage(e, "PGP decryption failed");
      // Bouncy Castle failures arrive wrapped in InvocationTargetException; the inner cause is
      // kept so the real library error stays attached.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      // The error type is picked from the message text: one containing "passphrase" or "mismatch"
      // maps to PASSPHRASE and anything else to DECRYPTION.
      throw new ModuleException(
          I18nMessageFactory.createStaticMessage(errorMessage),
          errorMessage.contains("passphrase") || errorMessage.contains("mismatch") ?
              CryptoErrors.PASSPHRASE : CryptoErrors.DECRYPTION,
          cause);
    } catch (IllegalAccessException | NoSuchMethodException e) {
      String message = CryptoUtils.getSafeErrorMessage(e, "Error accessing PGP key");
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message), e);
    }
  }

  public Object decryptPrivateKey(Long fingerprint) {
    return decryptPrivateKey(fingerprint, Optional.empty());
  }

  /**
   * Process and validate user IDs for a key, registering them in the principal map.
   */
  private void processUserIds(Iterator<Object> userIds, long keyId) {
    // The same principal repeated for the same key ID is accepted; for example, "alice" on key 5
    // and again on key 5 passes, but "alice" on keys 5 and 7 throws.
    userIds.forEachRemaining(principal -> {
      // The comparison unboxes the stored Long, which is non-null here because containsKey was
      // checked first.
      if (principalMap.containsKey(principal) && keyId != principalMap.get(principal)) {
        throw new IllegalArgumentException(
            String.format("Principal '%s' appears more than once in different keys (%s and %s)", 
            principal, keyId, principalMap.get(principal)));
      }
      principalMap.put((String) principal, keyId);
    });
  }
  
  /**
   * Handle exceptions during key processing with consistent error handling.
   */
  private void handleKeyProcessingException(Exception e, String context) {
    // Never returns normally; callers in lambdas rely on this to stop key processing at the first
    // failure.
    String message = CryptoUtils.getSafeErrorMessage(e, "Error " + context);
    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message), e);
  }
  
  /**
   * Process key rings to extract keys and store them in the appropriate map.
   */
  private void processKeyRings(Object keys, Class<?> keyRingCollectionClass, 
                              Class<?> keyRingClass, Class<?> keyClass, boolean isPublic) {
    try {
      // The reflective iterators are consumed with forEachRemaining, and the checked reflection
      // exceptions are wrapped inside each lambda because they cannot escape it.
      Iterator<Object> keyrings = (Iterator<Object>) keyRingCollectionClass.getDeclaredMethod("getKeyRings").invoke(keys);
      
      keyrings.forEachRemaining(keyRing -> {
        try {
          String methodName = isPublic ? "getPublicKeys" : "getSecretKeys";
          Iterator<Object> keyIterator = (Iterator<Object>) keyRingClass.getDeclaredMethod(methodName).invoke(keyRing);
          
          keyIterator.forEachRemaining(key -> {
            try {
              long keyId = (long) keyClass.getDeclaredMethod("getKeyID").invoke(key);
              
              // Keys from later rings overwrite earlier entries that have the same key ID.
              Map<Long, Object> targetMap = isPublic ? publicKeyMap : privateKeyMap;
              targetMap.put(keyId, key);
              
              Iterator<Object> userIds = (Iterator<Object>) keyClass.getDeclaredMethod("getUserIDs").invoke(key);
              // Called for every key, subkeys included, so each user ID a key reports is tied to
              // that key's own ID.
              processUserIds(userIds, keyId);
              
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e2) {
              handleKeyProcessingException(e2, "processing " + (isPublic ? "public" : "private") + " key");
            }
          });
          
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e1) {
          handleKeyProcessingException(e1, "reading " + (isPublic ? "public" : "private") + " key ring");
        }
      });
      
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      handleKeyProcessingException(e, "processing key rings");
    }
  }

  private void readPublicKeys(String path) {
    try (InputStream inputStream = ResourceUtils.getResourceAsStream(path, getClass())) {

      // Try-with-resources accepts a null resource, so this check runs inside the block; its
      // IllegalArgumentException is not in the catch list and reaches the caller unwrapped.
      Preconditions.checkArgument(inputStream != null, () -> String.format("Public PGP keyring '%s' does not exist", path));

      Class<?> PGPPublicKeyRingCollection = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY_RING_COLLECTION);
      Class<?> PGPPublicKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY);
      Class<?> PGPPublicKeyRing = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_PUBLIC_KEY_RING);
      Class<?> PGPUtil = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_UTIL);

      // getDecoderStream accepts both ASCII-armored and binary keyring input.
      InputStream decoderStream = (InputStream) PGPUtil.getDeclaredMethod("getDecoderStream", InputStream.class).invoke(null, inputStream);
      Object publicKeys = PGPPublicKeyRingCollection
          .getDeclaredConstructor(InputStream.class, BouncyCastleClasses.getClass(BouncyCastleClasses.KEY_FINGERPRINT_CALCULATOR))
          .newInstance(decoderStream, KEY_FINGERPRINT_CALCULATOR);
      
      processKeyRings(publicKeys, PGPPublicKeyRingCollection, PGPPublicKeyRing, PGPPublicKey, true);
      
    } catch (IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
      handleKeyProcessingException(e, "reading public keyring");
    }
  }

  private void readPrivateKeys(String path) {
    try {
      Class<?> PGPSecretKeyRingCollection = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY_RING_COLLECTION);
      Class<?> PGPSecretKeyRing = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY_RING);
      Class<?> PGPSecretKey = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY);

      // Unlike the public reader, the private keyring is parsed object by object and filtered
      // before the collection is built.
      Object privateKeys = readPGPSecretKeyRingCollection(path);
      
      processKeyRings(privateKeys, PGPSecretKeyRingCollection, PGPSecretKeyRing, PGPSecretKey, false);
      
    } catch (Exception e) {
      // Catching Exception also wraps the IllegalArgumentException from a missing resource or a
      // duplicate principal, so the caller gets MuleRuntimeException instead.
      handleKeyProcessingException(e, "reading private keyring");
    }
  }

  private Object readPGPSecretKeyRingCollection(String path) {
    try (InputStream inputStream = ResourceUtils.getResourceAsStream(path, getClass())) {
      Class<?> PGPObjectFactory = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_OBJECT_FACTORY);
      Class<?> PGPSecretKeyRingCollection = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY_RING_COLLECTION);
      Class<?> PGPSecretKeyRing = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_SECRET_KEY_RING);
      Class<?> KeyFingerPrintCalculator = BouncyCastleClasses.getClass(BouncyCastleClasses.KEY_FINGERPRINT_CALCULATOR);
      Class<?> PGPUtil = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_UTIL);

      Preconditions.checkArgument(inputStream != null, () -> String.format("Private PGP keyring '%s' does not exist", path));


      InputStream decoderStream = (InputStream) PGPUtil.getDeclaredMethod("getDecoderStream", InputStream.class).invoke(null, inputStream);

      Iterable<Object> pgpFact = (Iterable<Object>) PGPObjectFactory.getDeclaredConstructor(InputStream.class, KeyFingerPrintCalculator)
          .newInstance(decoderStream, KEY_FINGERPRINT_CALCULATOR);
      List<Object> secretRings = new ArrayList<>();

      for (Object obj : pgpFact) {
        // Uses exact class equality, so only objects whose class is exactly PGPSecretKeyRing are
        // kept, and other packets in the stream are skipped.
        if (!obj.getClass().equals(PGPSecretKeyRing)) {
          continue;
        }
        secretRings.add(obj);
      }

      // An empty list still yields a collection, which just adds no keys.
      return PGPSecretKeyRingCollection.getDeclaredConstructor(Collection.class).newInstance(secretRings);
    } catch (IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
      String message = CryptoUtils.getSafeErrorMessage(e, "Error reading PGP secret key ring collection");
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message), e);
    }
  }
  
  /**
   * This method is synchronized in order to prevent duplicate assignment of PBESecretKeyDecryptorBuilder
   */
  private synchronized void initializePbeSecretKeyDecryptorBuilder() {
    // Returns early if the builder already exists, so an existing builder and any provider already
    // set on it are not replaced.
    if (!Objects.isNull(PBESecretKeyDecryptorBuilder)) {
      return;
    }
    
    try {
      Class<?> PGPDigestCalculatorProvider = BouncyCastleClasses.getClass(BouncyCastleClasses.PGP_DIGEST_CALCULATOR_PROVIDER);
      Class<?> JcaPGPDigestCalculatorProviderBuilder = BouncyCastleClasses.getClass(BouncyCastleClasses.JCA_PGP_DIGEST_CALCULATOR_PROVIDER_BUILDER);
      Class<?> JcePBESecretKeyDecryptorBuilder = BouncyCastleClasses.getClass(BouncyCastleClasses.JCE_PBE_SECRET_KEY_DECRYPTOR_BUILDER);

      // A default digest calculator provider is built first because the decryptor builder's
      // constructor requires it.
      Object PGPDigestCalculatorProviderBuilder = JcaPGPDigestCalculatorProviderBuilder.newInstance();

      Object pgpDigestCalculatorProvider = JcaPGPDigestCalculatorProviderBuilder.getDeclaredMethod("build").invoke(PGPDigestCalculatorProviderBuilder);

      this.PBESecretKeyDecryptorBuilder = JcePBESecretKeyDecryptorBuilder.getDeclaredConstructor(PGPDigestCalculatorProvider).newInstance(pgpDigestCalculatorProvider);
      
    } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e) {
      String message = CryptoUtils.getSafeErrorMessage(e, "Error initializing PBE secret key decryptor builder");
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message), e);
    }
  }
}
