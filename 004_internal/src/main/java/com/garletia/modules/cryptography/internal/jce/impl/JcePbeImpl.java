/*
 * Derives keys from a password, an optional salt and an iteration count, then uses them for
 * password-based encryption and for HMAC signing and validation. The algorithm string is parsed
 * once in the constructor, and the parsed form picks one of two paths. The Sun-style path uses the
 * generic "PBE" key factory, JCEPbeEncryptor, and a PBE parameter spec on the Mac. The KDF path
 * uses the named key factory and JCEEncrypter. sign and validate first run a check gate, then
 * stream the input through a Mac and Base64-encode it. The encryption checks are stricter than the
 * decryption checks, which read FIPS state and legacy system properties from CryptoUtils.
 */
package com.garletia.modules.cryptography.internal.jce.impl;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.encrypter.JCEPbeEncryptor;
import com.garletia.modules.cryptography.internal.jce.parser.PbeAlgorithmParser;
import com.garletia.modules.cryptography.internal.pgp.BouncyCastleClasses;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.SymmetricKeyFactory;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A password-based encryption implementation that handles both Sun-style PBE transformations
 * and PBKDF2-based ones. Sun-style PBE is not used in FIPS mode unless legacy support is enabled.
 */
public class JcePbeImpl extends JceKeyImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(JcePbeImpl.class);
  /**
   * Key length in bits, used only when the parsed algorithm gives none and its KDF name starts
   * with "PBKDF2withHmac".
   */
  private static final Integer DEFAULT_KEY_LENGTH = 256;
  private final String password;
  /**
   * Used as UTF-8 bytes; null means no explicit salt, which sends key building and parameter specs
   * to their password-only or default branches.
   */
  private final String passwordSalt;
  /**
   * A value of zero or below counts as unset, just like a null salt.
   */
  private final int iterationCount;
  private final PbeAlgorithmParser.ParsedAlgorithm parsed;
  /**
   * Chunk size for streaming input into the Mac, so content is never read whole into memory.
   */
  private static final int BUFFER_SIZE = 8192;

  /**
   * Context for PBE operations, defining the allowed use cases for key derivation.
   */
  public enum PbeContext {
    ENCRYPT,    // For encryption
    SIGN        // For signing or validation
  }

  /**
   * Only a null password is rejected here; salt and iteration count are checked per operation, so
   * an instance without them can still serve legacy decryption.
   */
  public JcePbeImpl(String password, String passwordSalt, int iterationCount, String algorithm) {
    if (password == null) {
      throw new ModuleException("The password cannot be empty for PBE operations", CryptoErrors.PARAMETERS);
    }
    this.password = password;
    this.passwordSalt = passwordSalt;
    this.iterationCount = iterationCount;
    // Every later branch reads this parsed form rather than the algorithm argument passed to each
    // method.
    this.parsed = PbeAlgorithmParser.parse(algorithm);
  }

  @Override
  public String sign(InputStream content, String algorithm) {
    // Signing applies the stricter encryption rules, so it always needs an explicit, non-blank
    // salt. Validation uses the decryption rules, so legacy defaults can still verify old
    // signatures.
    validateForEncryptionIfNeeded(algorithm);
    return doSign(content);
  }

  @Override
  public boolean validate(InputStream value, String expected, String algorithm) {
    validateForDecryptionIfNeeded(algorithm);
    String actual = doSign(value);
    // Recomputes the signature with the current key settings and leaves the comparison to the
    // inherited signatureMatches.
    return signatureMatches(actual, expected);
  }

  public PbeAlgorithmParser.ParsedAlgorithm getParsed() {
    return parsed;
  }

  @Override
  protected void validateForDecryptionIfNeeded(String algorithm) {
    boolean allowSunProvider = CryptoUtils.allowLegacyDecryptionSunProvider();
    // An empty salt counts as set here, but encryption rejects blank salts. Decryption
    // therefore accepts data that encryption would refuse to produce.
    boolean hasParams = passwordSalt != null && iterationCount > 0;
    boolean allowDefaults = CryptoUtils.allowLegacyDecryptionKdf();

    // Checks run in order: the FIPS gate first, then the salt and iteration rule, then the
    // legacy-only rule. With FIPS on and the legacy Sun flag set, only the default-parameter path
    // is allowed, so an explicit salt is rejected.
    if (parsed.isSunStyleTransformation()) {
      boolean isFips = CryptoUtils.isFipsEnabled();

      if (isFips && !allowSunProvider) {
        throw new ModuleException(String.format(
            "Algorithm '%s' is not FIPS-compliant. Use PBKDF2-based algorithms or enable legacy support via -D%s=true.",
            algorithm, CryptoUtils.LEGACY_SUN_PROVIDER_PROPERTY), CryptoErrors.PARAMETERS);
      }

      // Example: a Sun-style algorithm without FIPS, salt "abc" and iteration count 0 gives
      // hasParams false, so this throws unless the legacy KDF property is on.
      if (!hasParams && !allowDefaults) {
        throw new ModuleException(String.format(
            "Salt and iteration count must be set, or enable legacy mode with -D%s=true.",
            CryptoUtils.LEGACY_KDF_PROPERTY), CryptoErrors.PARAMETERS);
      }

      if (isFips && hasParams) {
        throw new ModuleException("The legacy support is only to decrypt old data with default parameters.",
                                  CryptoErrors.PARAMETERS);
      }

    } else if (!hasParams) {
      throw new ModuleException("Salt and iteration count must be set explicitly for this algorithm.", CryptoErrors.PARAMETERS);
    }
  }

  @Override
  protected void validateForEncryptionIfNeeded(String algorithm) {
    // Sun PBE not allowed in FIPS mode
    if (parsed.isSunStyleTransformation() && CryptoUtils.isFipsEnabled()) {
      throw new ModuleException("Algorithm '" + algorithm +
          "' is not allowed in FIPS mode. Use PBKDF2-based algorithms.", CryptoErrors.PARAMETERS);
    }

    // The trim check rejects a salt of only spaces, which the decryption rule accepts.
    if (passwordSalt == null || passwordSalt.trim().isEmpty() || iterationCount <= 0) {
      throw new ModuleException("Salt and iteration count must be set explicitly for encryption or signing.",
                                CryptoErrors.PARAMETERS);
    }
  }

  @Override
  protected Encrypter encrypter(String algorithm, Optional<Provider> provider) {
    // Built once per call and captured by the key suppliers below, so each encrypter reuses the
    // same spec.
    PBEKeySpec keySpec = buildKeySpec();
    boolean allowSunLegacy = CryptoUtils.allowLegacyDecryptionSunProvider();
    // In FIPS mode with the legacy Sun flag set, Sun-style algorithms still get JCEPbeEncryptor,
    // because this factory serves decryption too; Sun-style encryption under FIPS is refused by
    // validateForEncryptionIfNeeded.
    boolean useJcePbeEncryptor = parsed.isSunStyleTransformation() && (!CryptoUtils.isFipsEnabled() || allowSunLegacy);
    if (useJcePbeEncryptor) {
      // The key is supplied lazily, and keySpec is also passed to the encryptor.
      return new JCEPbeEncryptor(parsed.transformationString,
                                 () -> getKeyFromPBEKeySpec(keySpec, parsed.transformationString, PbeContext.ENCRYPT),
                                 keySpec);
    } else {
      // The derived bytes are rewrapped under the cipher algorithm name, so the cipher receives a
      // key labelled for itself rather than for the KDF.
      SymmetricKeyFactory symmetricKeyFactory = () -> new SecretKeySpec(getKeyFromPBEKeySpec(keySpec, parsed.kdfAlgorithm, PbeContext.ENCRYPT).getEncoded(), parsed.cipherAlgorithm);
      return new JCEEncrypter(parsed.transformationString, symmetricKeyFactory);
    }
  }

  private String doSign(InputStream content) {
    try {
      // A new Mac and a freshly derived key are created on every call.
      Mac mac = createMac();
      updateMacFromStream(mac, content);
      byte[] result = mac.doFinal();
      return new String(Base64.getEncoder().encode(result));
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign data"),
                                CryptoErrors.ENCRYPTION, e);
    }
  }

  private void updateMacFromStream(Mac mac, InputStream input) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;
    // Reads until end of stream but does not close the stream, which stays with the caller.
    while ((bytesRead = input.read(buffer)) != -1) {
      mac.update(buffer, 0, bytesRead);
    }
  }

  private Mac createMac() {
    try {
      Mac mac;
      if (parsed.isSunStyleTransformation()) {
        try {
          // SunJCE is tried first; if it is absent or lacks the algorithm, any installed provider
          // is used.
          mac = Mac.getInstance(parsed.kdfAlgorithm, "SunJCE");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
          mac = Mac.getInstance(parsed.kdfAlgorithm);
        }
        // Built before key derivation, so missing parameters with legacy mode off fail here first.
        PBEParameterSpec pbeParameterSpec = buildPbeParameterSpec();
        try {
          Key key = getKeyFromPBEKeySpec(buildKeySpec(), parsed.kdfAlgorithm, PbeContext.SIGN);
          mac.init(key, pbeParameterSpec);
        } catch (Exception e) {
          // fallback for some sun PBE + mac
          try {
            // The fallback key spec carries only the password; salt and iterations reach the Mac
            // only through pbeParameterSpec.
            Key key = SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(password.toCharArray()));
            mac.init(key, pbeParameterSpec);
          } catch (InvalidKeySpecException ex) {
            // Only this exception is wrapped here; other failures of the fallback init go to the
            // outer catches.
            throw new MuleRuntimeException(ex);
          }
        }
      } else {
        // Example: "PBKDF2withHmacSHA256" splits into "PBKDF2" and "HmacSHA256", so the Mac is
        // HmacSHA256. The split is case-sensitive, and a name with zero or two "with" parts is
        // rejected.
        String[] parts = parsed.kdfAlgorithm.split("with");
        if (parts.length != 2) {
          throw new IllegalArgumentException("Invalid KDF algorithm format: " + parsed.kdfAlgorithm);
        }
        String macAlgorithm = parts[1];
        try {
          // The BC FIPS provider is tried first, then any installed provider.
          mac = Mac.getInstance(macAlgorithm, BouncyCastleClasses.BCFIPS_SECURITY_PROVIDER_NAME);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
          mac = Mac.getInstance(macAlgorithm);
        }
        // getKeyForSigning returns the derived bytes labelled with the KDF name.
        Key key = getKeyFromPBEKeySpec(buildKeySpec(), parsed.kdfAlgorithm, PbeContext.SIGN);
        mac.init(key);
      }
      return mac;
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not initialize Mac"),
                                CryptoErrors.ENCRYPTION, e);
    } catch (NoSuchAlgorithmException e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Unsupported algorithm: " + parsed.kdfAlgorithm),
                                CryptoErrors.ENCRYPTION, e);
    }
  }

  private PBEParameterSpec buildPbeParameterSpec() {
    // Uses the same test as the decryption check, so an empty salt with a positive count still
    // counts as explicit.
    if (passwordSalt != null && iterationCount > 0) {
      return new PBEParameterSpec(passwordSalt.getBytes(StandardCharsets.UTF_8), iterationCount);
    }
    if (!CryptoUtils.allowLegacyDecryptionKdf()) {
      throw new ModuleException(String.format(
          "Salt and iteration count must be set explicitly. If you're decrypting legacy data, enable legacy mode via -D%s=true",
          CryptoUtils.LEGACY_KDF_PROPERTY), CryptoErrors.PARAMETERS);
    }
    LOGGER.warn("You are using a default salt and iteration count for the PBE operation. This is not recommended for production environments.");
    // The default salt is turned into bytes with the platform default charset, unlike the UTF-8
    // used for explicit salts.
    return new PBEParameterSpec(JCEPbeEncryptor.DEFAULT_SALT_VALUE.getBytes(), JCEPbeEncryptor.DEFAULT_ITERATION_COUNT_VALUE);
  }

  private PBEKeySpec buildKeySpec() {
    int keyLength = parsed.getKeyLength();
    if (keyLength == 0) {
      // Example: "PBKDF2withHmacSHA256" with no parsed length gets 256. Sun-style names keep 0 and
      // use the constructor without a length.
      if (parsed.kdfAlgorithm != null && parsed.kdfAlgorithm.startsWith("PBKDF2withHmac")) {
        keyLength = DEFAULT_KEY_LENGTH;
      }
    }
    if (passwordSalt != null && iterationCount > 0) {
      if (keyLength > 0) {
        return new PBEKeySpec(password.toCharArray(), passwordSalt.getBytes(StandardCharsets.UTF_8), iterationCount, keyLength);
      }
      return new PBEKeySpec(password.toCharArray(), passwordSalt.getBytes(StandardCharsets.UTF_8), iterationCount);
    }
    // Without explicit parameters the spec holds only the password; the Sun path then takes salt
    // and iterations from the parameter spec.
    return new PBEKeySpec(password.toCharArray());
  }

  private Key getKeyFromPBEKeySpec(PBEKeySpec keySpec, String name, PbeContext context) {
    if (context == PbeContext.ENCRYPT) {
      return getKeyForEncryption(keySpec, name);
    } else if (context == PbeContext.SIGN) {
      return getKeyForSigning(keySpec);
    } else {
      // The two current enum constants cannot reach this branch; it catches any constant added
      // later.
      throw new IllegalArgumentException("Unsupported PBE context: " + context);
    }
  }

  private Key getKeyForEncryption(PBEKeySpec keySpec, String name) {
    try {
      SecretKeyFactory keyFactory;
      if (parsed.isSunStyleTransformation()) {
        // On the Sun-style path the name argument is ignored.
        keyFactory = SecretKeyFactory.getInstance("PBE");
      } else {
        keyFactory = SecretKeyFactory.getInstance(name);
      }
      return keyFactory.generateSecret(keySpec);
    } catch (Exception | AssertionError e) {
      String errorMessage = CryptoUtils.getSafeErrorMessage(e,
          (e instanceof AssertionError && e.getClass().getName().contains("FipsUnapprovedOperation"))
              ? "Operation not approved in FIPS mode"
              : "Could not generate key for algorithm " + name);

      // This is reported under the DECRYPTION error type, even when encryption asked for the key.
      throw new ModuleException(errorMessage, CryptoErrors.DECRYPTION, e);
    }
  }

  private Key getKeyForSigning(PBEKeySpec keySpec) {
    try {
      SecretKeyFactory kdfFactory;

      if (parsed.isSunStyleTransformation()) {
        // Sun-style PBE: derive the key with the generic "PBE" factory
        kdfFactory = SecretKeyFactory.getInstance("PBE");
      } else {
        // PBKDF2 or other KDF
        kdfFactory = SecretKeyFactory.getInstance(parsed.kdfAlgorithm);
      }
      byte[] derived = kdfFactory.generateSecret(keySpec).getEncoded();
      // The returned key carries the KDF name, not the Mac name derived in createMac.
      return new SecretKeySpec(derived, parsed.kdfAlgorithm);
    } catch (Exception | AssertionError e) {
      String errorMessage = CryptoUtils.getSafeErrorMessage(e,
          (e instanceof AssertionError && e.getClass().getName().contains("FipsUnapprovedOperation"))
              ? "Operation not approved in FIPS mode"
              : "Could not generate key for algorithm " + parsed.kdfAlgorithm);

      throw new ModuleException(errorMessage, CryptoErrors.DECRYPTION, e);
    }
  }

}
