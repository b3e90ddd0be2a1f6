/*
 * Verifies the WS-Security header of incoming SOAP messages and exposes the operations declared by
 * WssIncomingOperations. On initialisation it first rejects a configuration with no verification
 * section. It then registers the SOAP WSS security provider with the Mule security manager if it
 * is absent. Finally it builds one WSS4J engine and one request data object from whichever
 * sections are present. processSecurity runs each envelope through that shared pair under the
 * object lock, so it relies on initialise having completed successfully.
 */
package com.garletia.modules.wss.internal.incoming;

import com.garletia.modules.wss.api.handler.CredentialsCallbackHandler;
import com.garletia.modules.wss.api.incoming.DecryptionConfig;
import com.garletia.modules.wss.api.incoming.VerifySamlConfig;
import com.garletia.modules.wss.api.incoming.VerifySignatureConfig;
import com.garletia.modules.wss.api.incoming.VerifyTimestampConfig;
import com.garletia.modules.wss.api.incoming.VerifyUsernameTokenConfig;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.error.WssSecurityException;
import com.garletia.modules.wss.internal.security.SoapWssSecurityProvider;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.w3c.dom.Document;

/**
 * Configuration for incoming SOAP messages to verify security.
 *
 */
@Operations(WssIncomingOperations.class)
@Configuration(name = "incoming")
public class WssIncomingConfig implements Initialisable, Disposable {

  /**
   * Resolved by name from the registry. It is used only during initialisation, to look up and
   * register the security provider.
   */
  @Inject
  @Named("_muleSecurityManager")
  private org.mule.runtime.core.api.security.SecurityManager securityManager;

  /**
   * Copied into the request data when the engine is built. It stays null when not configured.
   */
  @Parameter
  @Optional
  private String actor;

  /**
   * A primitive, so it is false when the attribute is omitted.
   */
  @Optional
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private boolean extractSecurityHeader;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Username Token")
  @Placement(tab = "Validation")
  private VerifyUsernameTokenConfig usernameConfig;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Signature")
  @Placement(tab = "Validation")
  private VerifySignatureConfig verifySignatureConfig;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Decrypt Message")
  @Placement(tab = "Decryption")
  private DecryptionConfig decryptionConfig;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Timestamp")
  @Placement(tab = "Validation")
  private VerifyTimestampConfig timestampConfig;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate SAML Assertion")
  @Placement(tab = "SAML")
  private VerifySamlConfig verifySamlConfig;

  /**
   * Both are built once in doSetUpEngine and shared by every processSecurity call. They stay null
   * if any section's setUp fails.
   */
  private WSSecurityEngine engine;
  private RequestData requestData;

  @Override
  public void initialise() throws InitialisationException {
    // Validation runs first, so an empty configuration fails before any provider is registered or
    // engine is built.
    validateConfig();
    doSetUpSecurityProvider();
    doSetUpEngine();
  }

  private void doSetUpSecurityProvider() throws InitialisationException {
    // Looking the provider up by its ID means several incoming configurations sharing one security
    // manager register it only once. The new instance is initialised before it is added.
    SecurityProvider provider = securityManager.getProvider(SoapWssSecurityProvider.ID);
    if (provider == null) {
      SoapWssSecurityProvider securityProvider = new SoapWssSecurityProvider();
      securityProvider.initialise();
      securityManager.addProvider(securityProvider);
    }
  }

  private void validateConfig() throws InitialisationException {
    // At least one of the five verification sections must be set. Each section is null when its
    // element is absent.
    if (verifySignatureConfig == null && decryptionConfig == null && timestampConfig == null && usernameConfig == null
        && verifySamlConfig == null) {
      throw new InitialisationException(
          I18nMessageFactory.createStaticMessage("No WSS config was found in config, at least one is required"), this);
    }
  }

  private void doSetUpEngine() throws InitialisationException {
    WSSecurityEngine engine = new WSSecurityEngine();
    WSSConfig wssConfig = engine.getWssConfig();
    // The no-op processors are installed before the sections' setUp calls. Those calls receive the
    // same WSSConfig and request data, so they can replace what is set here.
    initConfig(wssConfig);
    RequestData data = new RequestData();
    data.setCallbackHandler(new CredentialsCallbackHandler());
    try {

      if (verifySignatureConfig != null) {
        verifySignatureConfig.setUp(wssConfig, data);
      }

      if (decryptionConfig != null) {
        decryptionConfig.setUp(wssConfig, data);
      }

      if (timestampConfig != null) {
        timestampConfig.setUp(wssConfig, data);
      }

      if (usernameConfig != null) {
        usernameConfig.setUp(wssConfig, data);
      }

      if (verifySamlConfig != null) {
        verifySamlConfig.setUp(wssConfig, data);
      }

      // These settings are applied after every section's setUp, so they override any value a
      // section set on the same properties.
      data.setAllowRSA15KeyTransportAlgorithm(true);
      data.setActor(actor);
      data.setWssConfig(wssConfig);
      // The fields are assigned only after every setUp has succeeded. A section's WssException is
      // wrapped as an InitialisationException and leaves both fields null.
      this.requestData = data;
      this.engine = engine;

    } catch (WssException e) {
      throw new InitialisationException(e, this);
    }
  }

  private void initConfig(WSSConfig wssConfig) {
    // Six token types are mapped to the no-op processor: both SAML versions, signature, timestamp,
    // username token and encrypted key.
    wssConfig.setProcessor(WSConstants.SAML_TOKEN, NullProcessor.class);
    wssConfig.setProcessor(WSConstants.SAML2_TOKEN, NullProcessor.class);
    wssConfig.setProcessor(WSConstants.SIGNATURE, NullProcessor.class);
    wssConfig.setProcessor(WSConstants.TIMESTAMP, NullProcessor.class);
    wssConfig.setProcessor(WSConstants.USERNAME_TOKEN, NullProcessor.class);
    wssConfig.setProcessor(WSConstants.ENCRYPTED_KEY, NullProcessor.class);
  }

  public String getActor() {
    return actor;
  }

  public boolean extractSecurityHeader() {
    return extractSecurityHeader;
  }

  @Override
  public void dispose() {
    // Only the engine reference is released; requestData is kept.
    engine = null; // Garbage collect
  }

  /**
   * Synchronized because every call shares the same engine and requestData instances. A
   * WSSecurityException is rethrown as the unchecked WssSecurityException, with its message
   * prefixed and the original kept as the cause.
   */
  public synchronized WSHandlerResult processSecurity(Document envelope) {
    try {
      return engine.processSecurityHeader(envelope, requestData);
    } catch (WSSecurityException e) {
      throw new WssSecurityException("Error processing security: " + e.getMessage(), e);
    }
  }

}
