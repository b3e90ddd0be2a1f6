/*
 * Creates random symmetric session keys for XML Encryption. The algorithm's default key size
 * selects the algorithm URI, Santuario's JCEMapper turns that URI into a JCE algorithm name, and a
 * JCE KeyGenerator produces the key. The library is initialised once, lazily, before the first
 * lookup.
 */
package com.garletia.modules.cryptography.internal.xml;

import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.xml.config.XmlEncryptionAlgorithmResolver;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Utility class used to generate ephemeral/session keys used while encrypting with XML Encryption.
 */
public final class EphemeralKeyGenerator {

  /**
   * Volatile, so the double-checked test in ensureInitialized sees the write made inside the lock
   * by another thread.
   */
  private static volatile boolean initialized = false;

  private EphemeralKeyGenerator() {}

  private static void ensureInitialized() {
    if (!initialized) {
      synchronized (EphemeralKeyGenerator.class) {
        if (!initialized) {
          // JCEMapper reads the algorithm mappings that Init.init loads, so this must run before
          // any URI lookup.
          Init.init();
          initialized = true;
        }
      }
    }
  }

  public static Key createSymmetricKey(XmlEncryptionAlgorithm algorithm) {
    try {
      return createKeyGenerator(algorithm).generateKey();
    } catch (NoSuchAlgorithmException e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Unable to generate symmetric key - " + e.getMessage()),
                                CryptoErrors.KEY);
    }
  }

  private static KeyGenerator createKeyGenerator(XmlEncryptionAlgorithm encryptionSymAlgorithm)
      throws NoSuchAlgorithmException {
    ensureInitialized();

    int keyLength = XmlEncryptionAlgorithmResolver.getDefaultKeySize(encryptionSymAlgorithm);
    String algorithm = XmlEncryptionAlgorithmResolver.getAlgorithmUri(encryptionSymAlgorithm, keyLength);

    String keyAlgorithm = JCEMapper.getJCEKeyAlgorithmFromURI(algorithm);
    // Falls back to the full JCE algorithm id when no key algorithm is mapped for the URI.
    if (keyAlgorithm == null || keyAlgorithm.isEmpty()) {
      keyAlgorithm = JCEMapper.translateURItoJCEID(algorithm);
    }

    KeyGenerator keyGen = KeyGenerator.getInstance(keyAlgorithm);
    // The default size is treated as bytes here, so 16 gives a 128-bit key.
    keyGen.init(XmlEncryptionAlgorithmResolver.getDefaultKeySize(encryptionSymAlgorithm) * 8);
    return keyGen;
  }
}
