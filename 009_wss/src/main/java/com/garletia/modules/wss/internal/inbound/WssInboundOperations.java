/*
 * Checks the WS-Security header of an inbound SOAP message and returns the message, optionally
 * with that header removed, in its original media type. validateWss first names the trace span and
 * marks the flow's authentication as must-understand, then parses the stream into a SOAPMessage.
 * It requires a non-empty wsse:Security header for the configured actor and hands the envelope DOM
 * to the config for processing. If processing yields a signature result, the signer's certificate
 * is stored in the runtime's default object store under the correlation id, and a flow-completion
 * callback deletes it again. wss4j and module exceptions all surface as one WssSecurityException.
 */
package com.garletia.modules.wss.internal.inbound;

import com.garletia.modules.wss.api.constants.SoapVersion;
import com.garletia.modules.wss.internal.auth.MustUnderstandAuthentication;
import com.garletia.modules.wss.internal.error.WssErrorTypeProvider;
import com.garletia.modules.wss.internal.error.WssException;
import com.garletia.modules.wss.internal.error.WssSecurityException;
import com.garletia.modules.wss.internal.telemetry.WssSpanEnricher;
import com.garletia.modules.wss.internal.util.SoapMessageHandler;

import jakarta.xml.soap.SOAPMessage;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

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
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.runtime.operation.FlowListener;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is a container for operations, every public method in this class may be considered an operation.
 *
 */
public class WssInboundOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(WssInboundOperations.class);
    /**
     * One static instance parses and serializes messages for every call of this class.
     */
    private static final SoapMessageHandler ENVELOPE_DOCUMENT_FACTORY = new SoapMessageHandler();

    /**
     * Supplies the default partition that holds signing certificates, keyed by correlation id, for
     * the length of a flow.
     */
    @Inject
    @Named("_muleObjectStoreManager")
    private ObjectStoreManager runtimeObjectStoreManager;

    /**
     * Validate inbound soap WSS
     * 
     * @return The result of WSS validation.
     */
    @Throws(WssErrorTypeProvider.class)
    @MediaType(value = "application/xml", strict = false)
    @DisplayName("Validate WSS")
    public Result<InputStream, Void> validateWss(@Config WssInboundConfig config,
                                                 @Content TypedValue<InputStream> request,
                                                 @Optional(defaultValue = "SOAP_12") SoapVersion version,
                                                 CorrelationInfo correlationInfo,
                                                 AuthenticationHandler handler,
                                                 FlowListener flowListener,
                                                 DistributedTraceContextManager traceManager) {
        try {
            // The span is named before parsing, so it carries the validation labels even when the
            // message is later rejected.
            enrichInboundSpan(traceManager, config);
            // Runs before parsing; a WssException thrown here is caught below and rewrapped as
            // WssSecurityException.
            setMustUnderstand(handler);

            // The same RFC string is used to parse the request and to build the result's media
            // type, so parameters such as charset are kept on the output.
            String contentType = request.getDataType().getMediaType().toRfcString();
            SOAPMessage soapMessage = ENVELOPE_DOCUMENT_FACTORY.create(request.getValue(), contentType, version);
            // wss4j reads and edits this DOM in place, and serialize later writes those edits out,
            // so header removal below shows up in the output.
            Document envelope = soapMessage.getSOAPPart().getDocumentElement().getOwnerDocument();

            // Find Security header
            Element header = WSSecurityUtil.findWsseSecurityHeaderBlock(envelope, envelope.getDocumentElement(),
                                                                        config.getActor(), false);
            // A header element with no child node counts as missing; a header holding only
            // whitespace has a text child and passes this check.
            if ((header == null) || (header.getFirstChild() == null)) {
                throw new WssSecurityException("Missing wsse:Security header in request");
            }

            WSHandlerResult result = config.processSecurity(envelope);
            saveSigningCert(correlationInfo.getCorrelationId(), result, flowListener);

            // Delete the WS-Security header.
            if (config.extractSecurityHeader()) {
                // Runs only after processing, which still needs the header; it removes the header
                // for the same actor that was searched for above.
                new WSSecHeader(config.getActor(), envelope).removeSecurityHeader();
            }

            InputStream serialize = ENVELOPE_DOCUMENT_FACTORY.serialize(soapMessage);
            return Result.<InputStream, Void>builder()
                    .output(serialize)
                    .mediaType(org.mule.runtime.api.metadata.MediaType.parse(contentType)).build();
        } catch (WSSecurityException | WssException e) {
            // Only wss4j and module exceptions are wrapped here; other runtime exceptions pass
            // through unchanged.
            throw new WssSecurityException("Error trying to process message security", e);
        }

    }

    private void enrichInboundSpan(DistributedTraceContextManager traceManager, WssInboundConfig config) {
        String validations = config.getEnabledValidationsAsString();
        // With no enabled validations, the span is just "wss:validate" and the attribute is null;
        // otherwise the labels are appended after a space.
        String spanName = validations.isEmpty() ? "wss:validate" : "wss:validate " + validations;
        WssSpanEnricher.enrich(traceManager, spanName, "wss.validations", validations.isEmpty() ? null : validations);
    }

    /**
     * Stores the certificate from the first signature result only; the break skips any later
     * signature results, and with no signature result nothing is stored or registered.
     */
    private void saveSigningCert(String correlationId, WSHandlerResult result, FlowListener flowListener) {
        List<WSSecurityEngineResult> wsSecEngineResults = result.getResults();
        ObjectStore<Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();
        for (WSSecurityEngineResult wser : wsSecEngineResults) {
            // The action is boxed and may be absent, so it is null-checked before being unboxed
            // and compared with SIGN.
            Integer wserAction = (Integer) wser.get("action");
            if (wserAction != null && wserAction == WSConstants.SIGN) {
                Certificate cert = (X509Certificate) wser.get(WSSecurityEngineResult.TAG_X509_CERTIFICATE);
                try {
                    // A store failure is only logged, so validation still succeeds without the
                    // saved certificate; the cleanup callback is registered only after a
                    // successful store.
                    defaultPartition.store(correlationId, cert);
                    flowListener.onComplete(() -> removeSigningRequestCertificate(correlationId));
                } catch (ObjectStoreException e) {
                    LOGGER.warn("Unable to store signing certificate for future encryption", e);
                }
                break;
            }
        }
    }

    /**
     * Runs when the flow completes; a missing entry or a store error is logged instead of thrown.
     */
    private void removeSigningRequestCertificate(String correlationId) {
        ObjectStore<X509Certificate> defaultPartition = runtimeObjectStoreManager.getDefaultPartition();
        try {
            defaultPartition.remove(correlationId);
        } catch (ObjectDoesNotExistException e) {
            LOGGER.warn("Tried to remove saved cert but it was already removed", e);
        } catch (ObjectStoreException e) {
            LOGGER.warn("Tried to remove saved cert but an internal error occurred", e);
        }
    }

    /**
     * A null handler makes this a no-op, and no must-understand marking is applied.
     */
    private void setMustUnderstand(AuthenticationHandler handler) {
        if (handler == null) {
            return;
        }
        java.util.Optional<Authentication> authenticationOption = handler.getAuthentication();
        if (authenticationOption.isPresent()) {
            Authentication authentication = authenticationOption.get();
            // Existing properties are copied and then overlaid with the must-understand ones, so a
            // key present in both takes the must-understand value while the rest of the
            // authentication is kept.
            Map<String, Object> newProps = new HashMap<>(authentication.getProperties());
            newProps.putAll(new MustUnderstandAuthentication().getProperties());
            authentication.setProperties(newProps);
        } else {
            try {
                // With no current authentication, a fresh one is installed; security-provider
                // failures become a WssException.
                handler.setAuthentication(new MustUnderstandAuthentication());
            } catch (SecurityProviderNotFoundException | org.mule.runtime.api.security.SecurityException
                    | UnknownAuthenticationTypeException e) {
                throw new WssException("Cannot set Must Understand Authentication", e);
            }
        }
    }
}
