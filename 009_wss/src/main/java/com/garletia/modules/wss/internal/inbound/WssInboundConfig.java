/*
 * Mule configuration for inbound WS-Security checks: on initialise it requires at least one
 * validation, registers the SOAP WSS security provider if absent, and builds a single WSS4J engine
 * and RequestData from the configured validations. processSecurity then runs that engine on each
 * envelope under a lock and rejects results missing any action a configured validation requires.
 * Each configured validation contributes both handler setup and one required action code, kept in
 * the same fixed order.
 */
package com.garletia.modules.wss.internal.inbound;

import com.garletia.modules.wss.api.inbound.DecryptionConfig;
import com.garletia.modules.wss.api.inbound.VerifySamlConfig;
import com.garletia.modules.wss.api.inbound.VerifySignatureConfig;
import com.garletia.modules.wss.api.inbound.VerifyTimestampConfig;
import com.garletia.modules.wss.api.inbound.VerifyUsernameTokenConfig;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.error.WssSecurityException;
import com.garletia.modules.wss.internal.handler.CredentialsCallbackHandler;
import com.garletia.modules.wss.internal.handler.InboundConfigHandler;
import com.garletia.modules.wss.internal.security.SoapWssSecurityProvider;
import com.garletia.modules.wss.internal.telemetry.WssSpanEnricher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

@Operations(WssInboundOperations.class)
@Configuration(name = "inbound")
public class WssInboundConfig implements Initialisable, Disposable {

  /**
   * Injected by name and used only during initialise to register the security provider.
   */
  @Inject
  @Named("_muleSecurityManager")
  private org.mule.runtime.core.api.security.SecurityManager securityManager;

  /**
   * Actor responsible for the treatment of each incoming message
   */
  @Parameter
  @Optional
  private String actor;

  /**
   * Whether or not to extract the security header from the XML element
   */
  @Optional
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private boolean extractSecurityHeader;

  /**
   * Used for Username Token validation
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Username Token")
  @Placement(tab = "Validation")
  private VerifyUsernameTokenConfig usernameConfig;

  /**
   * Used for Signature validation
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Signature")
  @Placement(tab = "Validation")
  private VerifySignatureConfig verifySignatureConfig;

  /**
   * SOAP Message decryption configuration
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Decrypt Message")
  @Placement(tab = "Decryption")
  private DecryptionConfig decryptionConfig;

  /**
   * Used for Timestamp validation
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate Timestamp")
  @Placement(tab = "Validation")
  private VerifyTimestampConfig timestampConfig;

  /**
   * Used for SAML validation
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @DisplayName("Validate SAML Assertion")
  @Placement(tab = "SAML")
  private VerifySamlConfig verifySamlConfig;

  /**
   * Built once in initialise and shared by every processSecurity call; dispose clears the engine.
   */
  private WSSecurityEngine engine;
  private RequestData requestData;
  /**
   * WSS4J action codes that each processed header must yield, one per configured validation.
   */
  private ArrayList<Integer> requiredValidations;

  /**
   * Maps each required action to the error raised when it is absent, e.g. a missing TS action
   * raises INVALID_SECURITY.
   */
  private final static Map<Integer, WSSecurityException.ErrorCode> VALIDATION_ERROR_CODES = new HashMap<>();

  static {
    VALIDATION_ERROR_CODES.put(WSConstants.SIGN, WSSecurityException.ErrorCode.FAILED_SIGNATURE);
    VALIDATION_ERROR_CODES.put(WSConstants.ENCR, WSSecurityException.ErrorCode.FAILED_ENCRYPTION);
    VALIDATION_ERROR_CODES.put(WSConstants.TS, WSSecurityException.ErrorCode.INVALID_SECURITY);
    VALIDATION_ERROR_CODES.put(WSConstants.UT, WSSecurityException.ErrorCode.FAILED_AUTHENTICATION);
    VALIDATION_ERROR_CODES.put(WSConstants.ST_SIGNED, WSSecurityException.ErrorCode.INVALID_SECURITY_TOKEN);
  }

  private WSSecurityException.ErrorCode getValidationErrorCode(Integer validation) {
    return VALIDATION_ERROR_CODES.get(validation);
  }

  /**
   * Order matters: the config is checked before anything is registered, and the engine is built
   * last.
   */
  @Override
  public void initialise() throws InitialisationException {
    validateConfig();
    doSetUpSecurityProvider();
    doSetUpEngine();

  }

  private void doSetUpSecurityProvider() throws InitialisationException {
    // Only one provider is registered per security manager; later configs find it and reuse it.
    final SecurityProvider provider = securityManager.getProvider(SoapWssSecurityProvider.ID);
    if (provider == null) {
      final SoapWssSecurityProvider securityProvider = new SoapWssSecurityProvider();
      securityProvider.initialise();
      securityManager.addProvider(securityProvider);
    }
  }

  private void validateConfig() throws InitialisationException {
    if (verifySignatureConfig == null
        && decryptionConfig == null
        && timestampConfig == null
        && usernameConfig == null
        && verifySamlConfig == null) {
      throw new InitialisationException(
                                        I18nMessageFactory
                                            .createStaticMessage("No WSS config was found in config, at least one is required"),
                                        this);
    }

  }

  private void doSetUpEngine() throws InitialisationException {
    // Kept local until all handlers succeed, so the engine and requestData fields are assigned
    // only on a complete setup.
    final WSSecurityEngine engine = new WSSecurityEngine();
    final WSSConfig wssConfig = engine.getWssConfig();
    // Runs before the validation handlers get the same WSSConfig, so any processor not registered
    // again stays a no-op.
    initConfig(wssConfig);

    final RequestData data = new RequestData();
    data.setCallbackHandler(new CredentialsCallbackHandler());
    try {
      handleInboundConfig(wssConfig, data);
      // Allows RSA 1.5 key transport when decrypting.
      data.setAllowRSA15KeyTransportAlgorithm(true);
      data.setActor(actor);
      data.setWssConfig(wssConfig);
      this.requestData = data;
      this.engine = engine;
    } catch (WssException e) {
      throw new InitialisationException(e, this);
    }
  }

  /**
   * Resets the required action list on each call, then records one action per non-null validation.
   */
  private void handleInboundConfig(WSSConfig wssConfig, RequestData data) {
    InboundConfigHandler handler = new InboundConfigHandler(wssConfig, data);
    requiredValidations = new ArrayList<>();
    if (verifySignatureConfig != null) {
      handler.handle(verifySignatureConfig);
      requiredValidations.add(WSConstants.SIGN);
    }
    if (decryptionConfig != null) {
      handler.handle(decryptionConfig);
      requiredValidations.add(WSConstants.ENCR);
    }
    if (timestampConfig != null) {
      handler.handle(timestampConfig);
      requiredValidations.add(WSConstants.TS);
    }
    if (usernameConfig != null) {
      handler.handle(usernameConfig);
      requiredValidations.add(WSConstants.UT);
    }
    if (verifySamlConfig != null) {
      handler.handle(verifySamlConfig);
      requiredValidations.add(WSConstants.ST_SIGNED);
    }
  }

  private void validateResult(WSHandlerResult result) throws WSSecurityException {
    for (Integer validation : requiredValidations) {
      // Integer compared with an int unboxes, so these are value comparisons. Two substitutes are
      // accepted: a required ST_SIGNED is met by ST_UNSIGNED, and a required SIGN by ST_SIGNED;
      // e.g. SIGN and TS required with results {ST_SIGNED} fails only on TS.
      if (!result.getActionResults().containsKey(validation)
          && !((validation == WSConstants.ST_SIGNED && result.getActionResults().containsKey(WSConstants.ST_UNSIGNED))
              || (validation == WSConstants.SIGN && result.getActionResults().containsKey(WSConstants.ST_SIGNED)))) {
        throw new WSSecurityException(getValidationErrorCode(validation));
      }
    }
  }

  /**
   * Six element types get the no-op processor, so WSS4J ignores them unless a handler replaces it.
   */
  private void initConfig(WSSConfig wssConfig) {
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

  /**
   * Names appear in a fixed order, one for each configured validation; separators come from
   * WssSpanEnricher.appendIfPresent.
   */
  public String getEnabledValidationsAsString() {
    final StringBuilder sb = new StringBuilder();
    WssSpanEnricher.appendIfPresent(sb, verifySignatureConfig, "SIGN");
    WssSpanEnricher.appendIfPresent(sb, decryptionConfig, "ENCR");
    WssSpanEnricher.appendIfPresent(sb, timestampConfig, "TS");
    WssSpanEnricher.appendIfPresent(sb, usernameConfig, "UT");
    WssSpanEnricher.appendIfPresent(sb, verifySamlConfig, "SAML");
    return sb.toString();
  }

  @Override
  public void dispose() {
    // Only the engine is dropped; requestData and the required actions remain.
    engine = null;
  }

  public WSHandlerResult processSecurity(Document envelope) {
    try {
      final WSHandlerResult result;
      // The shared engine and RequestData are used under this lock, while the result check runs
      // outside it; any WSSecurityException from either step becomes WssSecurityException with its
      // message.
      synchronized (this) {
        result = engine.processSecurityHeader(envelope, requestData);
      }
      validateResult(result);
      return result;
    } catch (WSSecurityException e) {
      final String errorMessage = String.format("Error processing security: %s", e.getMessage());
      throw new WssSecurityException(errorMessage, e);
    }
  }

}
