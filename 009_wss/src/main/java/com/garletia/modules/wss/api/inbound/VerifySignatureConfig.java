/*
 * Prepares the WSS4J request data to verify incoming signatures. It builds a Merlin crypto from
 * trust store properties as the signature-verification crypto and registers the signature
 * processor. It then applies the certificate subject and issuer constraints. I/O and WSS4J
 * failures are rethrown as the module's own exceptions.
 */
package com.garletia.modules.wss.api.inbound;

import com.garletia.modules.wss.api.store.TrustStoreConfiguration;
import com.garletia.modules.wss.internal.error.MissingCertificateException;
import com.garletia.modules.wss.internal.handler.StoreConfigHandler;
import com.garletia.modules.wss.internal.error.WssException;

import java.io.IOException;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.SignatureProcessor;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class VerifySignatureConfig implements IncomingWss {

    /**
     * The configuration to get the trusted certificates from the TrustStore.
     */
    @Parameter
    @DisplayName("TrustStore Configuration")
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Alias("truststore-config")
    private TrustStoreConfiguration trustStore;

    /**
     * Encapsulates certificate constraint properties
     */
    @ParameterGroup(name = "Certificate Constraints")
    @ParameterDsl(allowReferences = false)
    private CertificateConstraintConfig certificateConstraintConfig;

    @Override
    public void setUp(WSSConfig wssConfig, RequestData data) throws WssException {
        try {
            // With this crypto set, a later VerifySamlConfig.setUp on the same request data turns
            // on SAML trust-chain and subject-confirmation validation.
            data.setSigVerCrypto(new Merlin(StoreConfigHandler.getWssProperties(trustStore), this.getClass().getClassLoader(), null));
            // Registers the processor that handles Signature elements in the security header.
            wssConfig.setProcessor(WSConstants.SIGNATURE, SignatureProcessor.class);

            // Runs after the crypto is set. A WssException from the constraints passes straight
            // through, because only WSSecurityException and IOException are caught here.
            certificateConstraintConfig.setUp(wssConfig, data);
        } catch (WSSecurityException e) {
            // Keeps the WSS4J message and cause.
            throw new WssException("Error setting signature validation configuration: " + e.getMessage(), e);
        } catch (IOException e) {
            // An I/O failure while reading the trust store is reported as a missing certificate.
            throw new MissingCertificateException("Unable to get certificate from TrustStore.", e);
        }
    }
}
