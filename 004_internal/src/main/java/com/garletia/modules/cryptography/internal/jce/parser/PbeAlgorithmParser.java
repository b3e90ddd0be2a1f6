package com.garletia.modules.cryptography.internal.jce.parser;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Utility class for parsing and normalizing PBE algorithm names used in the extension.
 * <p>
 * Supports multiple formats and conventions:
 * <ul>
 *   <li>Legacy/JDK custom: {@code PBKDF2withHmacSHA256__AES256__CBC__PKCS5Padding}</li>
 *   <li>JCE style: {@code PBEWithHmacSHA256AndAES_256}</li>
 *   <li>BouncyCastle lower: {@code PBEwithMD5and128BitAES-CBC-OpenSSL}</li>
 *   <li>KDF only: {@code PBKDF2withHmacSHA256}, {@code HmacPBESHA1}</li>
 * </ul>
 * </p>
 *
 * <p>Returns a {@link ParsedAlgorithm} containing both the normalized KDF part and the normalized cipher transformation.</p>
 */
public class PbeAlgorithmParser {

  private PbeAlgorithmParser() {
    // Utility class
  }

  /**
   * Represents a parsed algorithm with normalized components.
   */
  public static class ParsedAlgorithm {

    /** Original input string */
    public String original;

    /** Input transformation string */
    public String transformation;

    /** Normalized KDF algorithm (eg. PBKDF2withHmacSHA256) */
    public String kdfAlgorithm;

    /** Normalized cipher name (eg. AES or DESede) */
    public String cipherAlgorithm;

    /** Key length in bits if specified */
    public int keyLength;

    /** Is this a SunJCE-style "PBEWith..." algorithm */
    public boolean sunStyleTransformation;

    /** If true, the algorithm includes a cipher transformation; false for KDF-only names */
    public boolean isFullTransformation;

    /** If not null, contains the cipher transformation to apply to the key generated using this.kdfAlgorithm */
    public String transformationString;

    public boolean isSunStyleTransformation() {
      return sunStyleTransformation;
    }

    public int getKeyLength() {
      return keyLength;
    }
  }

  /**
   * Parse an input transformation string and normalize it into a {@link ParsedAlgorithm}.
   *
   * @param algorithm the input algorithm string
   * @return the parsed algorithm
   * @throws ModuleException if the algorithm cannot be recognized
   */
  public static ParsedAlgorithm parse(String algorithm) {
    // A fresh result and freshly compiled patterns on every call, so parse keeps no state between
    // callers.
    ParsedAlgorithm result = new ParsedAlgorithm();
    // The input is used exactly as given; a null algorithm fails with NullPointerException at the
    // first match below.
    String trimmed = algorithm;
    result.original = trimmed;
    result.transformation = trimmed;

    // Case 0: KDF-only names without cipher (e.g., HmacPBESHA1 or PBKDF2withHmacSHA256)
    if (trimmed.matches("^(HmacPBESHA|PBKDF2withHmac|PBEWithHmac)[A-Z0-9]+$")) {
      // Only an upper-case letter and digit suffix qualifies, so names such as
      // PBEWithHmacSHA256AndAES_256 fall through to the cipher cases.
      result.kdfAlgorithm = trimmed;
      result.isFullTransformation = false;
      result.transformationString = null;
      // Only PBKDF2withHmac names are marked as not SunJCE style.
      result.sunStyleTransformation = trimmed.startsWith("PBEWith") || trimmed.startsWith("HmacPBESHA");
      return result;
    }

    // Case 1: Legacy/JDK custom "PBKDF2withHmacX__Cipher__Mode__Padding"
    if (trimmed.contains("__")) {
      // split drops trailing empty strings, so "X__AES256__CBC__" yields three parts and is
      // rejected.
      String[] parts = trimmed.split("__");
      if (parts.length == 4 && parts[0].startsWith("PBKDF2withHmac")) {
        result.kdfAlgorithm = parts[0];
        result.cipherAlgorithm = extractCipherName(parts[1]);
        // Defensive: only allow AES as custom cipher for JDK/legacy, unless override is set
        if (!"AES".equalsIgnoreCase(result.cipherAlgorithm) && !allowCustomCipher()) {
          // This runs before the name check, so an unrecognised cipher without the property
          // reports this error instead.
          throw new ModuleException(I18nMessageFactory.createStaticMessage(
                                                                           "Only AES cipher is supported for custom PBKDF2 format unless 'com.garletia.crypto.allow-custom-cipher-in-pbkdf2-format=true' is set."),
                                    CryptoErrors.PARAMETERS);
        }
        // An unchanged fragment means no key size was stripped: bare AES or an unknown cipher is
        // rejected, while AES256 passes.
        if (result.cipherAlgorithm.equalsIgnoreCase(parts[1].toUpperCase())) {
          throw new ModuleException(I18nMessageFactory
              .createStaticMessage("Invalid transformation: Invalid cipher name in custom algorithm definition: " + algorithm),
                                    CryptoErrors.PARAMETERS);
        }
        result.keyLength = extractKeyLength(parts[1]);
        // Parts three and four are copied as written, e.g. AES/CBC/PKCS5Padding; the KDF and key
        // length are carried separately.
        result.transformationString = String.format("%s/%s/%s", result.cipherAlgorithm, parts[2], parts[3]);
        result.isFullTransformation = true;
        result.sunStyleTransformation = false;
        return result;
      } else {
        // Any name containing a double underscore ends here or above and never reaches the JCE or
        // BouncyCastle cases.
        throw new ModuleException(I18nMessageFactory
            .createStaticMessage(
                                 "Invalid transformation: missing cipher, mode or padding in custom algorithm definition: "
                                     + algorithm),
                                  CryptoErrors.PARAMETERS);
      }
    }

    // Case 2: JCE style "PBEWithHmacSHA256AndAES_256"
    Matcher sunMatcher = Pattern.compile("^PBEWith(?<digest>[A-Za-z0-9]{1,32})And(?<cipher>[A-Za-z0-9_]{1,32})$")
        .matcher(trimmed);
    // Matching is case sensitive: PBEWith...And here, PBEwith...and below.
    // PBEWithHmacSHA256AndAES_256 gives KDF PBEWithHmacSHA256, cipher AES and key length 256.
    if (sunMatcher.find()) {
      result.kdfAlgorithm = "PBEWith" + sunMatcher.group("digest");
      result.cipherAlgorithm = extractCipherName(sunMatcher.group("cipher"));
      result.keyLength = extractKeyLength(sunMatcher.group("cipher"));
      result.transformationString = trimmed;
      result.isFullTransformation = true;
      result.sunStyleTransformation = true;
      return result;
    }

    // Case 3: BouncyCastle style "PBEwithMD5and128BitAES-CBC-OpenSSL"
    Matcher bcMatcher = Pattern.compile("^PBEwith(?<digest>[A-Za-z0-9]{1,32})and(?<cipher>[A-Za-z0-9\\-]{1,32})$")
        .matcher(trimmed);
    if (bcMatcher.find()) {
      // PBEwithMD5and128BitAES-CBC-OpenSSL gives KDF PBEwithMD5 and key length 128.
      result.kdfAlgorithm = "PBEwith" + bcMatcher.group("digest");
      result.cipherAlgorithm = extractCipherName(bcMatcher.group("cipher"));
      result.keyLength = extractKeyLength(bcMatcher.group("cipher"));
      result.transformationString = trimmed;
      result.isFullTransformation = true;
      result.sunStyleTransformation = false;
      return result;
    }

    // Case 4: fallback - unsupported
    throw new ModuleException(I18nMessageFactory.createStaticMessage("Invalid transformation: " + algorithm),
                              CryptoErrors.PARAMETERS);
  }

  /**
   * Extracts the normalized cipher name from a string fragment.
   */
  private static String extractCipherName(String fullName) {
    // Null yields null. Checks ignore case and run most specific first: 3-KEYDESEDE before DESEDE,
    // and TRIPLEDES and 3DES before DES, since each contains DES. Each may appear anywhere in the
    // fragment, so 128BitAES-CBC-OpenSSL gives AES.
    if (fullName == null)
      return null;
    String upper = fullName.toUpperCase();
    if (upper.contains("3-KEYDESEDE"))
      return "3-KeyDESede";
    if (upper.contains("2-KEYDESEDE"))
      return "2-KeyDESede";
    if (upper.contains("TRIPLEDES"))
      return "TripleDES";
    if (upper.contains("DESEDE"))
      return "DESede";
    if (upper.contains("3DES"))
      return "3DES";
    if (upper.contains("AES"))
      return "AES";
    if (upper.contains("DES"))
      return "DES";
    if (upper.contains("RC2"))
      return "RC2";
    if (upper.contains("RC4"))
      return "RC4";
    // Unrecognised fragments are returned in their original case.
    return fullName;
  }

  /**
   * Extracts a numeric key length from a string.
   */
  private static int extractKeyLength(String input) {
    // Takes the first run of three digits: AES_256 gives 256, DESede gives 0, and a two-digit size
    // gives 0.
    Matcher matcher = Pattern.compile("(\\d{3})").matcher(input);
    if (matcher.find()) {
      return Integer.parseInt(matcher.group(1));
    }
    return 0;
  }

  private static boolean allowCustomCipher() {
    // True only when the system property equals "true", ignoring case; it is read again on every
    // call.
    return Boolean.getBoolean(CryptoUtils.ALLOW_CUSTOM_CIPHER_PROPERTY);
  }
}
