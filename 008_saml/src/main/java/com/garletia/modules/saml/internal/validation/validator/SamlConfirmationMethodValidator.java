/*
 * Rejects an assertion unless it has at least one subject confirmation method and every one of
 * them is allowed. The configured ConfirmationMethod values are mapped through SamlUtils into
 * strings for the assertion's own SAML version. Each assertion method string must appear in that
 * set. Failures raise INVALID_METHOD.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.api.constants.ConfirmationMethod;
import com.garletia.modules.saml.internal.SamlUtils;
import com.garletia.modules.saml.internal.error.SamlError;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.opensaml.saml.common.SAMLVersion;

/**
 * Validator that performs the validation of the confirmation method
 */
public class SamlConfirmationMethodValidator implements SamlValidator {

    /**
     * Must be non-null for validate to work. An empty list gives an empty allowed set, so every
     * assertion that has any method is rejected.
     */
    private List<ConfirmationMethod> requiredConfirmationMethods;

    public SamlConfirmationMethodValidator(List<ConfirmationMethod> requiredConfirmationMethods) {
        this.requiredConfirmationMethods = requiredConfirmationMethods;
    }

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {

        List<String> assertionConfirmationMethods = samlAssertionWrapper.getConfirmationMethods();
        // An assertion without any confirmation method fails here, before the configured list is
        // consulted.
        if (assertionConfirmationMethods.isEmpty()) {
            throw new ModuleException("The given assertion has no confirmation method", SamlError.INVALID_METHOD);
        }

        SAMLVersion samlVersion = samlAssertionWrapper.getSamlVersion();

        // The allowed set is rebuilt per call from the assertion's version, so one configured
        // value may map to different strings for SAML 1.1 and 2.0.
        Set<String> requiredConfirmationMethodsForVersion = requiredConfirmationMethodsForVersion(samlVersion);
        // Every assertion method must be allowed, but not every configured method must appear.
        // Configured {A, B} with assertion [A] passes, while assertion [A, C] fails on C.
        for (String assertionConfirmationMethod : assertionConfirmationMethods) {
            if (!requiredConfirmationMethodsForVersion.contains(assertionConfirmationMethod)) {
                throw new ModuleException(String.format("A confirmation method %s was found that is not within the allowed ones (%s).",
                                                        assertionConfirmationMethod,
                                                        requiredConfirmationMethodsForVersion),
                                          SamlError.INVALID_METHOD);
            }
        }
    }

    /**
     * The HashSet collapses duplicate mappings, and the error message prints the set in no fixed
     * order.
     */
    private Set<String> requiredConfirmationMethodsForVersion(SAMLVersion samlVersion) {
        Set<String> confirmationMethods = new HashSet<>();
        for (ConfirmationMethod confirmationMethod : requiredConfirmationMethods) {
            confirmationMethods.add(SamlUtils.getConfirmationMethodStringForSAML(confirmationMethod, samlVersion));
        }

        return confirmationMethods;
    }

}
