package com.garletia.modules.saml.internal.validation.validator;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;

/**
 * Internal interface used for creating the different possible types of validators
 * that can be applied to a given {@link SamlAssertionWrapper}
 */
public interface SamlValidator {

    /**
     * Implementations reject an assertion by throwing. Returning normally means it passed.
     */
    void validate(SamlAssertionWrapper samlAssertionWrapper);

}
