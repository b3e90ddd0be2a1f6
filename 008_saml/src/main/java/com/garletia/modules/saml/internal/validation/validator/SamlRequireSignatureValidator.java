/*
 * Fails with VALIDATION when the assertion carries no signature. It checks only that a signature
 * is present; SamlSignatureVerificationValidator does the verifying and skips unsigned assertions.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.internal.error.SamlError;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Validator that makes sure that a signature exists in a SAML assertion
 */
public class SamlRequireSignatureValidator implements SamlValidator {

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {
        if (!samlAssertionWrapper.isSigned()) {
            throw new ModuleException("The given SAML assertion is not signed, but a signature is required.", SamlError.VALIDATION);
        }
    }
}
