package com.garletia.modules.wss.internal.outgoing;

import com.garletia.modules.wss.api.SoapVersion;
import com.garletia.modules.wss.api.outgoing.EncryptionConfig;
import com.garletia.modules.wss.api.outgoing.SignatureConfig;
import com.garletia.modules.wss.internal.error.WssApplyException;
import com.garletia.modules.wss.internal.error.WssErrorTypeProvider;
import com.garletia.modules.wss.internal.util.SoapMessageHandler;

import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.soap.SOAPMessage;

import org.apache.wss4j.dom.message.WSSecHeader;
import org.mule.runtime.api.metadata.TypedValue;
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
import org.w3c.dom.Document;

/**
 * Adds the security header to a SOAP message received as a response from a web service so that it can be returned to the
 * requester and the request can be trusted by it.
 * <p>
 * The security header is generated from a configuration received including the signature and/or encryption{@link WssOutgoingOperations},
 * an apache wss4j package is used to handle it.
 */
public class WssOutgoingOperations {

  // Shared by every operation call.
  private static final SoapMessageHandler ENVELOPE_DOCUMENT_FACTORY = new SoapMessageHandler();

  /**
   * This is the same named store the incoming operation writes to, holding entries keyed by
   * correlation id.
   */
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager runtimeObjectStoreManager;

  /**
   * Applies a mule connector (wss4j) to add WS security header to an incoming SOAP message received as a response.
   *
   * @param config The global configuration element for WSS Outgoing.
   * @param response The SOAP message response content typed XML.
   * @param version The SOAP Version. either 1.1. or 1.2.
   * @param correlationInfo The current message correlation id data.
   * @return a SOAP response message with the WS Security applied to it.
   */
  @Throws(WssErrorTypeProvider.class)
  @MediaType(value = "application/xml", strict = false)
  @DisplayName("Apply WSS")
  public Result<InputStream, Void> apply(@Config WssOutgoingConfig config,
                                         @Content TypedValue<InputStream> response,
                                         @Optional(defaultValue = "SOAP_12") SoapVersion version,
                                         CorrelationInfo correlationInfo) {

    try {
      final String contentType = response.getDataType().getMediaType().toRfcString();

      final SOAPMessage soapMessage = ENVELOPE_DOCUMENT_FACTORY.create(response.getValue(), contentType, version);

      // Get the DOM Document object
      Document envelope = soapMessage.getSOAPPart().getDocumentElement().getOwnerDocument();

      // Create the Security header for the default actor
      WSSecHeader securityHeader = new WSSecHeader(envelope);

      // The flag is set before insertion because it is applied when the header element is built.
      securityHeader.setMustUnderstand(config.getMustUnderstand());
      // Insert Security header
      securityHeader.insertSecurityHeader();

      // Process configs
      applyConfigs(config, correlationInfo.getCorrelationId(), envelope, securityHeader);

      // create response
      InputStream result = ENVELOPE_DOCUMENT_FACTORY.serialize(soapMessage);
      return Result.<InputStream, Void>builder()
          .output(result)
          .mediaType(org.mule.runtime.api.metadata.MediaType.parse(contentType))
          .build();
    } catch (Exception e) {
      // Every failure, including store errors already wrapped in removeSigningRequestCertificate,
      // is wrapped again here as WssApplyException.
      throw new WssApplyException(e);
    }
  }

  /**
   * Signature is applied before encryption. Each one receives the correlation id, and each one
   * adds to the same header.
   */
  private void applyConfigs(WssOutgoingConfig config, String correlationId, Document envelope, WSSecHeader securityHeader) {
    SignatureConfig signatureConfig = config.getSignatureConfig();
    EncryptionConfig encryptionConfig = config.getEncryptionConfig();

    if (signatureConfig != null) {
      signatureConfig.apply(correlationId, envelope, securityHeader);
    }

    if (encryptionConfig != null) {
      encryptionConfig.apply(correlationId, envelope, securityHeader);
    }

    // The stored certificate is dropped only after both configs have applied. If either one
    // throws, the entry stays in the store.
    removeSigningRequestCertificate(correlationId);
  }

  private void removeSigningRequestCertificate(String correlationId) {
    ObjectStore<X509Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();
    try {
      // The check skips removal when no certificate was saved, for example when the request had no
      // signature.
      if (defaultPartition.contains(correlationId)) {
        defaultPartition.remove(correlationId);
      }
    } catch (ObjectStoreException e) {
      throw new WssApplyException(e);
    }
  }

}
