package com.garletia.modules.cryptography.internal.xml.config;

import com.garletia.modules.cryptography.api.xml.config.XmlEncryptionAlgorithm;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.util.EnumMap;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves XML encryption algorithm URIs based on the algorithm type and key size.
 */
public class XmlEncryptionAlgorithmResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(XmlEncryptionAlgorithmResolver.class);

  /**
   * Every algorithm a caller passes needs an entry here. EnumMap.get returns null for a missing
   * constant or a null algorithm, and the lookups below then throw NullPointerException.
   */
  private static final EnumMap<XmlEncryptionAlgorithm, AlgorithmInfo> ALGORITHM_INFO =
      new EnumMap<>(XmlEncryptionAlgorithm.class);

  static {
    // AES-CBC and AES-GCM share key sizes, the default size and key wrap URIs; the flag only
    // selects the data encryption URI.
    ALGORITHM_INFO.put(XmlEncryptionAlgorithm.AES_CBC, new AesAlgorithmInfo(false));
    ALGORITHM_INFO.put(XmlEncryptionAlgorithm.AES_GCM, new AesAlgorithmInfo(true));
    ALGORITHM_INFO.put(XmlEncryptionAlgorithm.TRIPLEDES, new TripleDesAlgorithmInfo());
  }

  /**
   * Returns the algorithm URI for a given XMLEncryptionAlgorithm and key size.
   *
   * @param algorithm The XMLEncryptionAlgorithm.
   * @param keySizeInBytes The size of the key in bytes.
   * @return The algorithm URI.
   * @throws ModuleException if the key size is not valid for the algorithm.
   */
  public static String getAlgorithmUri(XmlEncryptionAlgorithm algorithm, int keySizeInBytes) {
    return ALGORITHM_INFO.get(algorithm).getAlgorithmUri(keySizeInBytes);
  }

  /**
   * Returns the key wrap URI for a given XMLEncryptionAlgorithm and key size.
   *
   * @param algorithm The XMLEncryptionAlgorithm.
   * @param keySizeInBytes The size of the key in bytes.
   * @return The key wrap algorithm URI.
   * @throws ModuleException if the key size is not valid for the algorithm.
   */
  public static String getKeyWrapUri(XmlEncryptionAlgorithm algorithm, int keySizeInBytes) {
    return ALGORITHM_INFO.get(algorithm).getKeyWrapUri(keySizeInBytes);
  }

  /**
   * Returns the default key size for a given XMLEncryptionAlgorithm.
   *
   * @param algorithm The XMLEncryptionAlgorithm.
   * @return The default key size in bytes.
   */
  public static int getDefaultKeySize(XmlEncryptionAlgorithm algorithm) {
    return ALGORITHM_INFO.get(algorithm).getDefaultKeySizeInBytes();
  }

  public interface AlgorithmInfo {

    String getAlgorithmUri(int keySizeInBytes);

    String getKeyWrapUri(int keySizeInBytes);

    int getDefaultKeySizeInBytes();

    void validateKeySize(int keySizeInBytes);
  }

  private static class AesAlgorithmInfo implements AlgorithmInfo {

    private final boolean isGCM;
    /**
     * Sizes are in bytes: 16, 24 and 32 bytes are 128, 192 and 256 bits.
     */
    private static final int[] VALID_KEY_SIZES = {16, 24, 32};

    public AesAlgorithmInfo(boolean isGCM) {
      this.isGCM = isGCM;
    }

    @Override
    public String getAlgorithmUri(int keySizeInBytes) {
      // Validation runs first, so an unsupported size fails with a KEY module error before the
      // size branches. Example: 24 bytes times 8 gives 192 bits and the aes192 URI for the chosen
      // mode.
      validateKeySize(keySizeInBytes);
      int keySizeInBits = keySizeInBytes * 8;
      if (keySizeInBits == 128) {
        return isGCM ? "http://www.w3.org/2009/xmlenc11#aes128-gcm" : "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
      } else if (keySizeInBits == 192) {
        return isGCM ? "http://www.w3.org/2009/xmlenc11#aes192-gcm" : "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
      } else if (keySizeInBits == 256) {
        return isGCM ? "http://www.w3.org/2009/xmlenc11#aes256-gcm" : "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
      } else {
        // Reached only if VALID_KEY_SIZES and the bit sizes checked here disagree.
        throw new IllegalStateException("Validaci\u00c3\u00b3n fallida");
      }
    }

    @Override
    public String getKeyWrapUri(int keySizeInBytes) {
      // The key wrap URI depends only on key size, never on CBC versus GCM.
      validateKeySize(keySizeInBytes);
      int keySizeInBits = keySizeInBytes * 8;
      if (keySizeInBits == 128) {
        return "http://www.w3.org/2001/04/xmlenc#kw-aes128";
      } else if (keySizeInBits == 192) {
        return "http://www.w3.org/2001/04/xmlenc#kw-aes192";
      } else if (keySizeInBits == 256) {
        return "http://www.w3.org/2001/04/xmlenc#kw-aes256";
      } else {
        throw new IllegalStateException("Validaci\u00c3\u00b3n fallida");
      }
    }

    @Override
    public int getDefaultKeySizeInBytes() {
      return 32; // AES-256
    }

    @Override
    public void validateKeySize(int keySizeInBytes) {
      boolean isValid = false;
      for (int validSize : VALID_KEY_SIZES) {
        if (keySizeInBytes == validSize) {
          isValid = true;
          break;
        }
      }

      if (!isValid) {
        throw new ModuleException(I18nMessageFactory.createStaticMessage("AES is only supported for keys of 128, 192 and 256 bits"),
                                  CryptoErrors.KEY);
      }
    }
  }

  private static class TripleDesAlgorithmInfo implements AlgorithmInfo {

    /**
     * 21 bytes times 8 gives the 168 bits named in the validation message.
     */
    private static final int VALID_KEY_SIZE = 21;

    /**
     * A 168-bit DESede key encodes as 24 bytes, its parity bits included.
     */
    private static final int ENCODED_KEY_SIZE = 24;

    @Override
    public String getAlgorithmUri(int keySizeInBytes) {
      validateKeySize(keySizeInBytes);
      return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    }

    @Override
    public String getKeyWrapUri(int keySizeInBytes) {
      validateKeySize(keySizeInBytes);
      return "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
    }

    @Override
    public int getDefaultKeySizeInBytes() {
      return VALID_KEY_SIZE; // 168 bits
    }

    @Override
    public void validateKeySize(int keySizeInBytes) {
      final String message = "TripleDES requires a key size of 168 bits";
      if (keySizeInBytes != VALID_KEY_SIZE && keySizeInBytes != ENCODED_KEY_SIZE) {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case. Any other size is then accepted with a warning, and the TripleDES URIs are still
        // returned.
        if (!Boolean.getBoolean(CryptoUtils.ALLOW_NON_STANDARD_KEY_SIZE_PROPERTY)) {
          throw new ModuleException(I18nMessageFactory.createStaticMessage(message), CryptoErrors.KEY);
        } else {
          LOGGER.warn("WARNING: " + message + " but continuing due to "
              + CryptoUtils.ALLOW_NON_STANDARD_KEY_SIZE_PROPERTY + " being enabled");
        }
      }
    }
  }
}
