/*
 * Holds the settings for encrypting outgoing messages, on top of what BaseOutboundConfig adds. It
 * has four enum choices, each with a default: the key identifier, the symmetric cipher, the key
 * transport algorithm and its digest. It also has an optional keystore reference. The Mule
 * extension framework fills the fields from the configuration, and the class only exposes them
 * through getters, with no setters.
 */
package com.garletia.modules.wss.api.outbound;

import com.garletia.modules.wss.api.constants.EncryptionDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.EncryptionKeyIdentifierConstants;
import com.garletia.modules.wss.api.constants.EncryptionKeyTransportAlgorithmConstants;
import com.garletia.modules.wss.api.constants.EncryptionSymAlgorithmConstants;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Config for outgoing encryption.
 *
 */
public class EncryptionConfig extends BaseOutboundConfig {

  /**
   * Defaults apply when the attribute is omitted, and the framework maps the default string to the
   * enum constant of the same name. Expressions are not supported, so the value is fixed when the
   * configuration is parsed rather than evaluated for each message.
   */
  @Parameter
  @Optional(defaultValue = "ISSUER_SERIAL")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The key identifier type to use for encryption.")
  private EncryptionKeyIdentifierConstants encryptionKeyIdentifier;

  @Parameter
  @Optional(defaultValue = "AES_128")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The symmetric encryption algorithm to use.")
  private EncryptionSymAlgorithmConstants encryptionSymAlgorithm;

  /**
   * Chooses how the generated symmetric key itself is wrapped. The digest below pairs with this
   * transport algorithm, not with the symmetric cipher.
   */
  @Parameter
  @Optional(defaultValue = "KEYTRANSPORT_RSAOAEP")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The algorithm to use to encrypt the generated symmetric key.")
  private EncryptionKeyTransportAlgorithmConstants encryptionKeyTransportAlgorithm;

  @Parameter
  @Optional(defaultValue = "SHA1")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The encryption digest algorithm to use with the key transport algorithm.")
  private EncryptionDigestAlgorithmConstants encryptionDigestAlgorithm;

  /**
   * Optional with no default, so getKeyStoreConfiguration returns null when no keystore is
   * configured. The alias sets the element name used in the configuration.
   */
  @Parameter
  @Optional
  @DisplayName("KeyStore Configuration")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias("keystore-config")
  private KeyStoreConfiguration keyStoreConfiguration;

  public EncryptionKeyIdentifierConstants getEncryptionKeyIdentifier() {
    return encryptionKeyIdentifier;
  }

  public EncryptionSymAlgorithmConstants getEncryptionSymAlgorithm() {
    return encryptionSymAlgorithm;
  }

  public EncryptionKeyTransportAlgorithmConstants getEncryptionKeyTransportAlgorithm() {
    return encryptionKeyTransportAlgorithm;
  }

  public EncryptionDigestAlgorithmConstants getEncryptionDigestAlgorithm() {
    return encryptionDigestAlgorithm;
  }

  public KeyStoreConfiguration getKeyStoreConfiguration() {
    return keyStoreConfiguration;
  }

}
