package com.garletia.modules.saml.internal.validation.validator;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.opensaml.saml.common.SAMLVersion;

/**
 * Base {@link SamlValidator} implementation for assertions that may only be used once:
 * SAML 2.0 assertions with a OneTimeUse condition, or SAML 1.1 assertions with
 * DoNotCache conditions.
 */
public abstract class SamlReplayValidator implements SamlValidator {

    /**
     * True only for SAML 2.0 with OneTimeUse, or SAML 1.1 with at least one DoNotCache condition.
     * Other versions, or a missing Conditions element, always give false.
     */
    protected boolean mustBeUsedOnce(SamlAssertionWrapper samlAssertionWrapper) {
        return (samlAssertionWrapper.getSamlVersion().equals(SAMLVersion.VERSION_20)
                && samlAssertionWrapper.getSaml2().getConditions() != null
                && samlAssertionWrapper.getSaml2().getConditions().getOneTimeUse() != null)

                || (samlAssertionWrapper.getSamlVersion().equals(SAMLVersion.VERSION_11)
                && samlAssertionWrapper.getSaml1().getConditions() != null
                && samlAssertionWrapper.getSaml1().getConditions().getDoNotCacheConditions() != null
                && !samlAssertionWrapper.getSaml1().getConditions().getDoNotCacheConditions().isEmpty());
    }
}
