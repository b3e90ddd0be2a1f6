/*
 * Builds the ordered list of assertion validators for one validation run from a shared config and
 * per-call flags. Checks are added in a fixed order: version, confirmation methods, required
 * signature, expiration, replay, then trust-store signature verification. Each optional check is
 * added only when its argument is set, while exactly one replay validator is always included.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.api.constants.ConfirmationMethod;
import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.validation.SamlValidationConfig;

import java.util.LinkedList;
import java.util.List;

public class SamlValidatorFactory {

  private SamlValidatorFactory() {}

  public static List<SamlValidator> createValidators(SamlValidationConfig config,
                                                     SamlVersion version,
                                                     List<ConfirmationMethod> requiredConfirmationMethods,
                                                     boolean requireSignature,
                                                     boolean verifyExpiration) {
    List<SamlValidator> validators = new LinkedList<>();

    if (version != null) {
      validators.add(new SamlVersionValidator(version));
    }

    // A null or empty list means no confirmation method is enforced.
    if (requiredConfirmationMethods != null && requiredConfirmationMethods.size() > 0) {
      validators.add(new SamlConfirmationMethodValidator(requiredConfirmationMethods));
    }

    if (requireSignature) {
      validators.add(new SamlRequireSignatureValidator());
    }

    if (verifyExpiration) {
      // Validity and skew are converted to whole seconds through their TimeUnits, so a validity of
      // 5 in MINUTES becomes 300.
      validators.add(new SamlExpirationValidator((int) config.getDefaultAssertionValidityTimeUnit()
          .toSeconds(config.getDefaultAssertionValidity().intValue()),
                                                 (int) config.getSkewTimeUnit().toSeconds(config.getSkewTime().intValue())));
    }
    // config is dereferenced here whatever the flags are, so it must be non-null.
    if (config.getAssertionsCacheObjectStore() != null) {
      validators.add(new DefaultSamlReplayValidator(config.getAssertionsCacheObjectStore()));
    } else {
      validators.add(new NullSamlReplayValidator());
    }

    if (config.getTrustStore() != null) {
      validators.add(new SamlSignatureVerificationValidator(config.getTrustStore()));
    }


    return validators;
  }

}
