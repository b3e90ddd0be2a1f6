/*
 * Holds the outgoing WS-Security settings (an optional signature config, an optional encryption
 * config and the must-understand flag) and exposes them through getters to the apply operation.
 * The runtime calls initialise, which rejects a configuration that has neither signature nor
 * encryption, so once initialised at least one of them is set for apply to run.
 */
package com.garletia.modules.wss.internal.outgoing;

import com.garletia.modules.wss.api.outgoing.EncryptionConfig;
import com.garletia.modules.wss.api.outgoing.SignatureConfig;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * WS Security outgoing configuration.
 */
@Configuration(name = "outgoing")
@Operations(WssOutgoingOperations.class)
public class WssOutgoingConfig implements Initialisable {

  /**
   * The signature configuration.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Signature Configuration")
  private SignatureConfig signatureConfig;

  /**
   * The encryption config.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Encryption Configuration")
  private EncryptionConfig encryptionConfig;

  /**
   * Whether the generated 'Security' header should be flagged as SOAP 'Must Understand'
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("'Must Understand' Attribute")
  private boolean mustUnderstand;


  @Override
  public void initialise() throws InitialisationException {

    // Either one alone is enough; when both are set, the apply operation signs before it encrypts.
    if (encryptionConfig == null && signatureConfig == null) {
      throw new InitialisationException(I18nMessageFactory
          .createStaticMessage("No WSS config was found in config, at least one is required"), this);
    }
  }

  public SignatureConfig getSignatureConfig() {
    return signatureConfig;
  }

  /**
   * This is false unless configured, as an unset primitive boolean. The apply operation sets it on
   * the Security header before inserting the header.
   */
  public boolean getMustUnderstand() {
    return mustUnderstand;
  }

  public EncryptionConfig getEncryptionConfig() {
    return encryptionConfig;
  }
}
