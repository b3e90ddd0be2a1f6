/*
 * Adds WS-Security to an outbound SOAP message. The message is parsed and a new Security header is
 * inserted with the configured mustUnderstand flag. Timestamp, signature and encryption are then
 * added in that fixed order through one OutboundConfigHandler bound to that header, and the
 * changed message is serialized with its original media type. Encryption also receives the runtime
 * object store manager and the flow's correlation id. Module exceptions pass through, and any
 * other Throwable, Errors included, becomes a WssApplyException.
 */
package com.garletia.modules.wss.internal.outbound;

import com.garletia.modules.wss.api.constants.SoapVersion;
import com.garletia.modules.wss.api.outbound.EncryptionConfig;
import com.garletia.modules.wss.api.outbound.SignatureConfig;
import com.garletia.modules.wss.api.outbound.TimestampConfig;
import com.garletia.modules.wss.internal.error.WssApplyException;
import com.garletia.modules.wss.internal.error.WssErrorTypeProvider;
import com.garletia.modules.wss.internal.handler.OutboundConfigHandler;
import com.garletia.modules.wss.internal.telemetry.WssSpanEnricher;
import com.garletia.modules.wss.internal.util.SoapMessageHandler;

import jakarta.xml.soap.SOAPMessage;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.wss4j.dom.message.WSSecHeader;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;
import org.w3c.dom.Document;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class WssOutboundOperations {

    /**
     * One static instance parses and serializes messages for every call of this class.
     */
    private static final SoapMessageHandler ENVELOPE_DOCUMENT_FACTORY = new SoapMessageHandler();

    /**
     * Used here only as an argument to the encryption step.
     */
    @Inject
    @Named("_muleObjectStoreManager")
    private ObjectStoreManager runtimeObjectStoreManager;

    /**
     * Build Outbound SOAP WSS
     *
     * @param config response config
     * @return The result of WSS applied.
     */
    @Throws(WssErrorTypeProvider.class)
    @MediaType(value = "application/xml", strict = false)
    @DisplayName("Apply WSS")
    public Result<InputStream, Void> applyWss(@Config WssOutboundConfig config,
                                              @Content TypedValue<InputStream> response,
                                              @Optional(defaultValue = "SOAP_12") SoapVersion version,
                                              CorrelationInfo correlationInfo,
                                              DistributedTraceContextManager traceManager) {
        try {
            // The span is named first, so it carries the applied labels even if a later step
            // fails.
            enrichOutboundSpan(traceManager, config);
            String contentType = response.getDataType().getMediaType().toRfcString();
            SOAPMessage soapMessage = ENVELOPE_DOCUMENT_FACTORY.create(response.getValue(), contentType, version);
            Document envelope = soapMessage.getSOAPPart().getDocumentElement().getOwnerDocument();
            // No actor is given, so the inserted header is the one without an actor attribute.
            WSSecHeader securityHeader = new WSSecHeader(envelope);
            // Set before insertion, so the flag is applied when the header element is created.
            securityHeader.setMustUnderstand(config.getMustUnderstand());
            securityHeader.insertSecurityHeader();

            // The correlation id links this call to the current flow and is handed on only to the
            // encryption step.
            applyConfigs(config, correlationInfo.getCorrelationId(), securityHeader);

            InputStream result = ENVELOPE_DOCUMENT_FACTORY.serialize(soapMessage);
            return Result.<InputStream, Void>builder().output(result)
                    .mediaType(org.mule.runtime.api.metadata.MediaType.parse(contentType)).build();
        } catch (ModuleException e) {
            // Module exceptions are rethrown as they are, so their error types are kept instead of
            // being wrapped by the catch below.
            throw e;
        } catch (Throwable t) {
            // Non-Exception throwables such as Errors are wrapped in a RuntimeException first,
            // because WssApplyException takes an Exception.
            if (t instanceof Exception) {
                throw new WssApplyException((Exception) t);
            } else {
                throw new WssApplyException(new RuntimeException(t));
            }
        }
    }

    private void enrichOutboundSpan(DistributedTraceContextManager traceManager, WssOutboundConfig config) {
        String applied = config.getAppliedOperationsAsString();
        String spanName = applied.isEmpty() ? "wss:apply" : "wss:apply " + applied;
        WssSpanEnricher.enrich(traceManager, spanName, "wss.applied", applied.isEmpty() ? null : applied);
    }

    private void applyConfigs(WssOutboundConfig config, String correlationId, WSSecHeader securityHeader) {
        SignatureConfig signatureConfig = config.getSignatureConfig();
        EncryptionConfig encryptionConfig = config.getEncryptionConfig();
        TimestampConfig timestampConfig = config.getOutboundTimestampConfig();
        // A single handler bound to the one header receives every configured part, so all of them
        // go into that same header.
        OutboundConfigHandler outboundConfigHandler = new OutboundConfigHandler(securityHeader);
        // Parts are applied as timestamp, then signature, then encryption; any part left null is
        // skipped, and initialise ensures at least one is set.
        if (timestampConfig != null) {
            outboundConfigHandler.handle(timestampConfig);
        }

        if (signatureConfig != null) {
            outboundConfigHandler.handle(signatureConfig);
        }

        if (encryptionConfig != null) {
            outboundConfigHandler.handle(encryptionConfig, runtimeObjectStoreManager, correlationId);
        }
    }
}
