/*
 * Verifies SAML assertion signatures against a configured truststore. The constructor loads the
 * truststore into a WSS4J Merlin crypto object, which every validate call then reuses. For a
 * signed assertion, validate first checks signature integrity with that crypto. It then checks
 * that the signing key and certificates are trusted, using SignatureTrustValidator with the same
 * crypto. Unsigned assertions pass. Load failures raise STORE_ERROR at construction, and
 * verification failures raise SIGNATURE_VERIFICATION.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.api.signature.store.TrustStore;
import com.garletia.modules.saml.internal.error.SamlError;

import java.io.IOException;
import java.util.Properties;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SAMLKeyInfo;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.Credential;
import org.apache.wss4j.dom.validate.SignatureTrustValidator;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * {@link SamlValidator} implementation for performing signature verification
 */
public class SamlSignatureVerificationValidator implements SamlValidator {
    /**
     * Built once per validator instance, so the truststore file is loaded at construction rather
     * than on each validation.
     */
    private Crypto crypto;

    /**
     * The trustStore must be non-null, because its path, type and password are read immediately.
     */
    public SamlSignatureVerificationValidator(TrustStore trustStore) {
        crypto = createCrypto(trustStore);
    }

    private Crypto createCrypto(TrustStore trustStore) {
        Properties properties = new Properties();
        // Properties is a Hashtable, so a null path, type name or password throws
        // NullPointerException while these entries are added.
        properties.put("org.apache.wss4j.crypto.merlin.truststore.file", trustStore.getPath());
        properties.put("org.apache.wss4j.crypto.merlin.truststore.type", trustStore.getType().getName());
        properties.put("org.apache.wss4j.crypto.merlin.truststore.password", trustStore.getPassword());

        try {
            // This class's loader is passed so Merlin can locate the truststore through it as well
            // as on the file system.
            return new Merlin(properties, getClass().getClassLoader(), null);
        } catch (WSSecurityException | IOException e) {
            throw new ModuleException("Failed to load TrustStore.", SamlError.STORE_ERROR, e);
        }
    }

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {
        // Unsigned assertions return without error, so requiring a signature has to be done by a
        // separate check.
        if (!samlAssertionWrapper.isSigned()) {
            return;
        }

        // Order matters: verifySignature extracts the signing key info that getSignatureKeyInfo
        // later returns, so the trust check has to follow it.
        verifySignatureIntegrity(samlAssertionWrapper);
        verifySignatureTrust(samlAssertionWrapper);
    }

    private void verifySignatureTrust(SamlAssertionWrapper samlAssertionWrapper) {
        // The credential carries both the public key and the certificate chain taken from the
        // verified signature, for the trust validator to check.
        Credential trustCredential = new Credential();
        SAMLKeyInfo samlKeyInfo = samlAssertionWrapper.getSignatureKeyInfo();
        trustCredential.setPublicKey(samlKeyInfo.getPublicKey());
        trustCredential.setCertificates(samlKeyInfo.getCerts());


        SignatureTrustValidator signatureTrustValidator = new SignatureTrustValidator();
        // Only the signature-verification crypto is set on the request data, so trust is judged
        // solely against this truststore.
        RequestData data = new RequestData();
        data.setSigVerCrypto(crypto);
        try {
            signatureTrustValidator.validate(trustCredential, data);
        } catch (WSSecurityException e) {
            throw new ModuleException("Failed to verify trust on the assertion signature.", SamlError.SIGNATURE_VERIFICATION, e);
        }
    }

    private void verifySignatureIntegrity(SamlAssertionWrapper samlAssertionWrapper) {
        try {
            samlAssertionWrapper.verifySignature(null, crypto);
        } catch (WSSecurityException e) {
            throw new ModuleException("Failed to verify signature integrity.", SamlError.SIGNATURE_VERIFICATION, e);
        }
    }

}
