package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.internal.error.SamlError;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Performs the validation of the expiration of the given {@link SamlAssertionWrapper}
 */
public class SamlExpirationValidator implements SamlValidator {


    /**
     * Both values are in seconds, the unit these wss4j checks take.
     */
    private final int defaultAssertionValiditySeconds;
    private final int skewTimeSeconds;

    public SamlExpirationValidator(int defaultAssertionValiditySeconds, int skewTimeSeconds) {
        this.defaultAssertionValiditySeconds = defaultAssertionValiditySeconds;
        this.skewTimeSeconds = skewTimeSeconds;
    }

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {
        try {
            // Checks the validity dates of the conditions first, then the IssueInstant
            // against the skew time and the default assertion validity
            samlAssertionWrapper.checkConditions(skewTimeSeconds);
            samlAssertionWrapper.checkIssueInstant(skewTimeSeconds, defaultAssertionValiditySeconds);

        } catch (WSSecurityException e) {
            // Either check failing leads to this one message and error type. Only the wrapped
            // cause tells a not-yet-valid assertion from an expired one.
            throw new ModuleException("The given saml assertion is not yet valid, or it has already expired.", SamlError.VALIDATION, e);
        }
    }

}
