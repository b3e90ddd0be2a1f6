/*
 * Provides the validateAssertion operation. It initializes OpenSAML and builds an extractor from
 * the configuration and the element path. The extractor turns the input stream into a WSS4J
 * assertion wrapper. A validator list is then built from the configuration and the optional flags,
 * and each validator runs in list order. The operation returns nothing, so success means no
 * validator threw.
 */
package com.garletia.modules.saml.internal.validation;

import com.garletia.modules.saml.api.constants.ConfirmationMethod;
import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.error.ValidationErrorTypeProvider;
import com.garletia.modules.saml.internal.extract.SamlAssertionExtractor;
import com.garletia.modules.saml.internal.extract.SamlAssertionExtractorFactory;
import com.garletia.modules.saml.internal.validation.validator.SamlValidator;
import com.garletia.modules.saml.internal.validation.validator.SamlValidatorFactory;

import java.io.InputStream;
import java.util.List;

import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;

/**
 * Contains all the operations available in this module
 */
public class SamlValidationOperations {

    @Validator
    @Throws(ValidationErrorTypeProvider.class)
    public void validateAssertion(@Config SamlValidationConfig config,
                                  @Content InputStream assertion,
                                  String elementPath,
                                  @Optional SamlVersion version,
                                  @Optional List<ConfirmationMethod> requiredConfirmationMethods,
                                  @Optional(defaultValue = "false") boolean requireSignature,
                                  @Optional(defaultValue = "false") boolean verifyExpiration) {
        // Runs before extraction because turning the input into an assertion object relies on the
        // initialized OpenSAML configuration.
        OpenSAMLUtil.initSamlEngine();
        SamlAssertionExtractor samlAssertionExtractor = SamlAssertionExtractorFactory.create(config, elementPath);
        SamlAssertionWrapper samlAssertionWrapper = samlAssertionExtractor.extract(assertion);
        // The version and requiredConfirmationMethods arguments may be null when omitted, and they
        // reach the factory unchanged.
        List<SamlValidator> samlValidators = SamlValidatorFactory.createValidators(config,
                                                                                   version,
                                                                                   requiredConfirmationMethods,
                                                                                   requireSignature,
                                                                                   verifyExpiration);

        // The first validator that throws ends the operation, and the validators after it do not
        // run.
        for (SamlValidator samlValidator : samlValidators) {
            samlValidator.validate(samlAssertionWrapper);
        }
    }
}
