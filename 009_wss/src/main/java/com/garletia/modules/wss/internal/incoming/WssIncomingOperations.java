/*
 * Validates the WS-Security header of an incoming SOAP request and returns the envelope with that
 * security applied. process first marks the authentication handler as must-understand. It then
 * parses the stream into a SOAPMessage, requires a wsse:Security block for the configured actor,
 * and hands the DOM to the config for processing. The certificate from the first signature result
 * is stored in the runtime's default object store under the message correlation id. The outgoing
 * apply operation removes that entry by the same id once its configs have run. Optionally the
 * Security header is detached before the envelope is serialized back with the request's content
 * type.
 */
package com.garletia.modules.wss.internal.incoming;

import com.garletia.modules.wss.api.SoapVersion;
import com.garletia.modules.wss.api.auth.MustUnderstandAuthentication;
import com.garletia.modules.wss.internal.error.WssErrorTypeProvider;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.error.WssSecurityException;
import com.garletia.modules.wss.internal.util.SoapMessageHandler;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.soap.SOAPMessage;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Processes a SOAP message received as a request in order to extract the security header and apply it.
 * <p>
 * Verifies the signature and/or decrypts the message using the security header{@link WssIncomingOperations}, an apache
 * wss4j package is used to handle it.
 */
public class WssIncomingOperations {

  private static final Logger LOGGER = LoggerFactory.getLogger(WssIncomingOperations.class);

  // Shared by every operation call.
  private static final SoapMessageHandler ENVELOPE_DOCUMENT_FACTORY = new SoapMessageHandler();

  /**
   * Injected by name; its default partition carries signing certificates from this operation to
   * the outgoing one, keyed by correlation id.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager runtimeObjectStoreManager;

  /**
   * Applies a mule connector (wss4j) to process WS security header in an incoming SOAP message received as a request.
   *
   * @param config The global configuration element for WSS Incoming.
   * @param request The SOAP message request content typed XML.
   * @param version The SOAP Version either 1.1. or 1.2.
   * @param correlationInfo The current message correlation id data.
   * @param handler The Authentication Handler
   * @return The SOAP request message with its WS Security processed.
   */
  @Throws(WssErrorTypeProvider.class)
  @MediaType(value = "application/xml", strict = false)
  @DisplayName("Process WSS")
  public Result<InputStream, Void> process(@Config WssIncomingConfig config,
                                           @Content TypedValue<InputStream> request,
                                           @Optional(defaultValue = "SOAP_11") SoapVersion version,
                                           CorrelationInfo correlationInfo,
                                           AuthenticationHandler handler) {

    try {
      // This runs inside the try, so a provider failure here, wrapped as WssException, surfaces as
      // the generic WssSecurityException. It also runs before parsing, so the handler is already
      // changed even if parsing later fails.
      setMustUnderstand(handler);

      // The same RFC string drives parsing and the result's media type, so the output keeps the
      // request's type and its parameters.
      final String contentType = request.getDataType().getMediaType().toRfcString();
      final SOAPMessage soapMessage = ENVELOPE_DOCUMENT_FACTORY.create(request.getValue(), contentType, version);
      Document doc = soapMessage.getSOAPPart().getDocumentElement().getOwnerDocument();

      // With the last argument false, wss4j only looks the block up and does not add one, so null
      // means the request has no header for the configured actor.
      Element securityHeaderElement =
          WSSecurityUtil.findWsseSecurityHeaderBlock(doc, doc.getDocumentElement(), config.getActor(), false);
      if (securityHeaderElement == null) {
        throw new WssSecurityException("Missing wsse:Security header in request");
      }

      WSHandlerResult result = config.processSecurity(doc);
      // Only signature results are stored; for a request that is encrypted but not signed, nothing
      // is saved.
      saveSigningCert(correlationInfo.getCorrelationId(), result);

      // Finally remove (detach) the Security header if needed.
      if (config.extractSecurityHeader()) {
        // Detaching happens only after processSecurity and the certificate capture, so both see
        // the header as it arrived.
        new WSSecHeader(config.getActor(), doc).removeSecurityHeader();
      }

      return Result.<InputStream, Void>builder()
          .output(ENVELOPE_DOCUMENT_FACTORY.serialize(soapMessage))
          .mediaType(org.mule.runtime.api.metadata.MediaType.parse(contentType))
          .build();
    } catch (WSSecurityException | WssException e) {
      // Failures from wss4j and from this module, including the must-understand setup, become one
      // WssSecurityException with the cause attached; other runtime exceptions pass through
      // unwrapped.
      throw new WssSecurityException("Error trying to process message security", e);
    }
  }

  /**
   * Stores the certificate of the first result whose action is SIGN and then returns, so later
   * signature results are ignored. A store failure is only logged, and the operation continues
   * without the certificate.
   */
  private void saveSigningCert(String correlationId, WSHandlerResult result) {
    List<WSSecurityEngineResult> wsSecEngineResults = result.getResults();
    ObjectStore<Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();

    for (WSSecurityEngineResult wser : wsSecEngineResults) {
      final Integer wserAction = (Integer) wser.get(WSSecurityEngineResult.TAG_ACTION);
      // Results that carry no action tag are skipped.
      if (wserAction != null && (wserAction.intValue() == WSConstants.SIGN)) {
        Certificate cert = (X509Certificate) wser.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
        try {
          defaultPartition.store(correlationId, cert);
        } catch (ObjectStoreException e) {
          LOGGER.warn("Unable to store signing certificate for future encryption");
          return;
        }
        return;
      }
    }
  }

  /**
   * Makes the handler's authentication carry the MustUnderstandAuthentication properties; a null
   * handler leaves everything untouched.
   */
  private void setMustUnderstand(AuthenticationHandler authenticationHandler) {
    if (authenticationHandler == null)
      return;

    java.util.Optional<Authentication> authenticationOption = authenticationHandler.getAuthentication();
    if (authenticationOption.isPresent()) {
      Authentication authentication = authenticationOption.get();

      // Existing properties are copied first and the must-understand ones are put last, so on a
      // shared key the must-understand value wins; e.g. {a=1} merged with {a=2} becomes {a=2}.
      Map<String, Object> newProps = new HashMap<>(authentication.getProperties());
      newProps.putAll(new MustUnderstandAuthentication().getProperties());

      authentication.setProperties(newProps);
    } else {
      try {
        // With no current authentication, a fresh MustUnderstandAuthentication is installed
        // instead of merging.
        authenticationHandler.setAuthentication(new MustUnderstandAuthentication());
      } catch (SecurityProviderNotFoundException | org.mule.runtime.api.security.SecurityException
          | UnknownAuthenticationTypeException e) {
        throw new WssException("Cannot set Must Understand Authentication", e);
      }
    }
  }



}
