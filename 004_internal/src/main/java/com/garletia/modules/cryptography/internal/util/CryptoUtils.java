package com.garletia.modules.cryptography.internal.util;

import com.garletia.modules.cryptography.internal.pgp.BouncyCastleClasses;

import java.security.Provider;
import java.security.Security;
import java.util.Optional;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility functions related to cryptography
 */
public class CryptoUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtils.class);

  /**
   * A system property that allows default key derivation function parameters to be used while decrypting.
   */
  public static final String LEGACY_KDF_PROPERTY = "com.garletia.crypto.allow-default-kdf-params";
  /**
   * A system property that allows the SunJCE security provider to be used as a valid security provider when the runtime is in FIPS and the user wants to
   * perform a decryption operation.
   */
  public static final String LEGACY_SUN_PROVIDER_PROPERTY = "com.garletia.crypto.allow-sun-pbe-in-fips";

  /**
   * A system property that allows the registration of the XMLDSig provider in FIPS mode.
   *
   * @deprecated Kept for backward compatibility.
   */
  @Deprecated
  public static final String ALLOW_REGISTRATION_XMLDSIG_PROPERTY =
      "com.garletia.connectors.allow-registration-of-xmldsig-provider-in-fips";

  /**
   * A system property that allows the use of a custom cipher in the PBKDF2 format.
   */
  public static final String ALLOW_CUSTOM_CIPHER_PROPERTY = "com.garletia.crypto.allow-custom-cipher-in-pbkdf2-format";

  /**
   * Allow the usage of non standard key sizes, example AES/GCM/NoPadding/128 (params: encrypt -k <KEY>
   * -ca "AES/GCM/NoPadding/128" -c "MESSAGE")
   */
  public static final String ALLOW_NON_STANDARD_KEY_SIZE_PROPERTY = "com.garletia.crypto.allow.non.standard.key.size";

  /**
   * Name of the XMLDSig provider
   */
  public static final String XMLDSIG_PROVIDER_NAME = "XMLDSig";
  public static final String XML_DSIG_PROVIDER_CLASS_NAME = "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI";

  private CryptoUtils() {}

  /**
   * Caches the reflectively loaded Bouncy Castle provider. It is only assigned by
   * getBcSecurityProviderIfApplicable.
   */
  private static Provider instance = null;

  /**
   * Indicates of the current execution is on FIPS mode
   * <p>
   * Mule runtime uses the 'mule.security.model' system property to indicate which security model is used
   *
   * @return true if the module is running on FIPS mode
   */
  public static boolean isFipsEnabled() {
    // Any value with the prefix counts as FIPS, e.g. "fips140-2" gives true. An unset property
    // gives false.
    String securityModel = System.getProperty("mule.security.model");
    if (securityModel != null) {
      return securityModel.startsWith("fips140-");
    }
    return false;
  }

  /**
   * Indicates if the registration of the XMLDSig provider in FIPS mode is allowed.
   *
   * @return true if the registration of the XMLDSig provider in FIPS mode is allowed by setting the system property
   *         'com.garletia.connectors.allow-registration-of-xmldsig-provider-in-fips' to true, false otherwise.
   * @deprecated Kept for backward compatibility.
   */
  @Deprecated
  public static boolean isXMLDSigRegistrationAllowedInFips() {
    return Boolean.getBoolean(ALLOW_REGISTRATION_XMLDSIG_PROPERTY);
  }

  /**
   * Returns the current globally registered XMLDSig provider.
   *
   * <p>This method checks for XMLDSig providers in the following order:
   * <ol>
   *   <li>Returns the provider if already registered with name {@value #XMLDSIG_PROVIDER_NAME}</li>
   *   <li>Returns Apache Santuario's XMLDSig provider if registered with name "ApacheXMLDSig"</li>
   * </ol>
   *
   * <p><strong>Important:</strong> This method NEVER registers providers. It only discovers already-registered providers and logs accordingly.</p>
   *
   * @return Optional containing the XMLDSig provider if found globally, empty otherwise.
   */
  public static Optional<Provider> getXMLDSigProvider() {
    // Try to get an already-registered provider
    Provider existing = Security.getProvider(XMLDSIG_PROVIDER_NAME);
    if (existing != null) {
      LOGGER.debug("XMLDSig provider found: {} v{}", existing.getName(), existing.getVersion());
      return Optional.of(existing);
    }

    // Fallback: check if Apache Santuario was registered elsewhere
    Provider apacheSantuario = Security.getProvider("ApacheXMLDSig");
    if (apacheSantuario != null) {
      LOGGER.debug("Apache Santuario XMLDSig provider found: {} v{}", apacheSantuario.getName(), apacheSantuario.getVersion());
      return Optional.of(apacheSantuario);
    }

    // No XMLDSig provider found globally
    LOGGER.debug("No XMLDSig provider registered globally");
    return Optional.empty();
  }

  /**
   * Fetches the Bouncy Castle security Provider if not already loaded and FIPS mode is not enabled.
   *
   * <p>The Bouncy Castle class is loaded using a reflective call in order to avoid static dependencies on the
   * Bouncy Castle class.</p>
   *
   * @return an Optional Security Provider if no FIPS mode is enabled and no other BC Security Provider has been loaded
   * @throws MuleRuntimeException if the Bouncy Castle Security Provider class was loaded, but instantiating it failed.
   */
  public static Optional<Provider> getBcSecurityProviderIfApplicable() {
    // The order of checks matters. FIPS mode is checked first, so Bouncy Castle is never loaded
    // under FIPS. The global registry is checked next, so an already registered BC or BCFIPS
    // provider is used by its name and the cached instance is not returned. The returned provider
    // is not added to the global registry here.
    try {
      if (isFipsEnabled()) {
        return Optional.empty();
      }

      // If BC or BC FIPS is found in the global registry, consider it available.
      if (Security.getProvider(BouncyCastleClasses.BC_SECURITY_PROVIDER_NAME) != null || Security.getProvider(BouncyCastleClasses.BCFIPS_SECURITY_PROVIDER_NAME) != null) {
        return Optional.empty();
      }
      // If it has already been loaded, return the existing instance
      if (instance != null) {
        return Optional.of(instance);
      }

      // try std BouncyCastle first
      Optional<Provider> bcProvider = tryLoadProvider(BouncyCastleClasses.BC_SECURITY_PROVIDER);
      bcProvider.ifPresent(provider -> instance = provider);

      if (bcProvider.isPresent()) {
        return bcProvider;
      }

      // if not, try BouncyCastle FIPS
      Optional<Provider> bcFipsProvider = tryLoadProvider(BouncyCastleClasses.BCFIPS_SECURITY_PROVIDER);
      bcFipsProvider.ifPresent(provider -> instance = provider);
      return bcFipsProvider;
    } catch (Exception e) {
      // getSafeErrorMessage prefers the cause's message. For a failed instantiation wrapped by
      // tryLoadProvider, the underlying error text is shown instead of "Error initializing
      // provider: ...".
      String message = getSafeErrorMessage(e, "Error initializing Bouncy Castle Security Provider");
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message), e);
    }
  }

  /**
   * Loads through this class's own class loader. An absent class yields empty so the next
   * candidate can be tried. A class that exists but fails to construct throws.
   */
  private static Optional<Provider> tryLoadProvider(String providerClassName) {
    try {
      @SuppressWarnings("unchecked")
      Provider provider = ((Class<? extends Provider>) Class.forName(providerClassName,
          true, CryptoUtils.class.getClassLoader())).getDeclaredConstructor().newInstance();
      return Optional.of(provider);
    } catch (ClassNotFoundException e) {
      return Optional.empty();
    } catch (Exception e) {
      throw new IllegalStateException("Error initializing provider: " + providerClassName, e);
    }
  }

  /**
   * @return {@code true} if the runtime is configured to allow legacy behavior while decrypting, which is to decrypt without parameters.
   */
  public static boolean allowLegacyDecryptionKdf() {
    return Boolean.getBoolean(LEGACY_KDF_PROPERTY);
  }

  /**
   * @return {@code true} if the runtime is configured to allow legacy behavior while decrypting in fips mode.
   */
  public static boolean allowLegacyDecryptionSunProvider() {
    return Boolean.getBoolean(LEGACY_SUN_PROVIDER_PROPERTY);
  }

  /**
   * Safely extracts an error message from a Throwable, with fallback to a default message.
   * Prioritizes cause message over the throwable's own message.
   *
   * @param e The throwable to extract message from
   * @param defaultMessage The default message to use if no meaningful message can be extracted
   * @return A non-empty error message, or the default message
   */
  public static String getSafeErrorMessage(Throwable e, String defaultMessage) {
    // Null or whitespace-only messages count as missing. For example, a cause with message "  "
    // falls through to the throwable's own message, then to the default.
    if (e == null) {
      return defaultMessage;
    }

    // Try cause message first
    if (e.getCause() != null) {
      String causeMessage = e.getCause().getMessage();
      if (causeMessage != null && !causeMessage.trim().isEmpty()) {
        return causeMessage;
      }
    }

    // Then try the exception's own message
    String message = e.getMessage();
    if (message != null && !message.trim().isEmpty()) {
      return message;
    }

    // Fall back to default message
    return defaultMessage;
  }
}
