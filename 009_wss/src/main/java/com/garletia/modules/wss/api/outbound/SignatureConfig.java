/*
 * Holds the settings for signing elements of outgoing SOAP messages, on top of what
 * BaseOutboundConfig adds. These are the key identifier, signature, digest and canonicalization
 * algorithm choices, plus the keystore that supplies the signing key. The extension framework
 * fills the fields from the configuration, and they are read back only through the getters.
 */
package com.garletia.modules.wss.api.outbound;

import com.garletia.modules.wss.api.constants.SignatureAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureC14nAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureDigestAlgorithmConstants;
import com.garletia.modules.wss.api.constants.SignatureKeyIdentifierConstants;
import com.garletia.modules.wss.api.store.KeyStoreConfiguration;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Config for element signature of outgoing SOAP messages.
 *
 */
public class SignatureConfig extends BaseOutboundConfig {

  /**
   * When omitted, the default string is mapped to the enum constant of that name. Expressions are
   * not supported, so the choice is fixed when the configuration is parsed.
   */
  @Parameter
  @Optional(defaultValue = "ISSUER_SERIAL")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The key identifier type to use for signature.")
  private SignatureKeyIdentifierConstants keyIdentifier;

  /**
   * Unlike the other enum fields, this one has no default value, so getAlgorithm returns null when
   * the attribute is omitted.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature algorithm to use. The default is set by the data in the certificate.")
  private SignatureAlgorithmConstants algorithm;

  @Parameter
  @Optional(defaultValue = "SHA1")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The signature digest algorithm to use.")
  private SignatureDigestAlgorithmConstants digestAlgorithm;

  /**
   * The default names the exclusive XML canonicalization 1.0 constant. Like the other fields, it
   * cannot be an expression.
   */
  @Parameter
  @Optional(defaultValue = "ExclusiveXMLCanonicalization_1_0")
  @DisplayName("Signature c14n algorithm")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Defines which signature c14n (canonicalization) algorithm to use.")
  private SignatureC14nAlgorithmConstants c14nAlgorithm;

  /**
   * Not marked optional, so a signature configuration must reference a keystore. The encryption
   * configuration, by contrast, may leave its keystore out.
   */
  @Parameter
  @DisplayName("KeyStore Configuration")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Alias("keystore-config")
  private KeyStoreConfiguration keyStoreConfiguration;

  public SignatureKeyIdentifierConstants getKeyIdentifier() {
    return keyIdentifier;
  }

  public SignatureAlgorithmConstants getAlgorithm() {
    return algorithm;
  }

  public SignatureDigestAlgorithmConstants getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public SignatureC14nAlgorithmConstants getC14nAlgorithm() {
    return c14nAlgorithm;
  }

  public KeyStoreConfiguration getKeyStoreConfiguration() {
    return keyStoreConfiguration;
  }

}
