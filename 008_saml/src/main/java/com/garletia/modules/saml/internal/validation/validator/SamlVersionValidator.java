/*
 * Rejects any assertion whose SAML version differs from one fixed when the validator is built,
 * failing with an INVALID_VERSION module error that names both versions.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.SamlUtils;
import com.garletia.modules.saml.internal.error.SamlError;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.opensaml.saml.common.SAMLVersion;

/**
 * Validates that the SAML assertion's version matches the expected one.
 */
public class SamlVersionValidator implements SamlValidator {

  private static final String ERROR_MESSAGE =
      "A SAML assertion of version %s was expected, but version %s was found";

  private SAMLVersion expectedSamlVersion;

  /**
   * The API enum is converted once through SamlUtils.getSamlVersion into OpenSAML's SAMLVersion,
   * so each validate call only compares.
   */
  public SamlVersionValidator(SamlVersion expectedSamlVersion) {
    this.expectedSamlVersion = SamlUtils.getSamlVersion(expectedSamlVersion);
  }

  @Override
  public void validate(SamlAssertionWrapper samlAssertionWrapper) {
    SAMLVersion actualSamlVersion = samlAssertionWrapper.getSamlVersion();
    // equals is called on the expected value, so an assertion reporting a null version counts as a
    // mismatch rather than throwing.
    if (!expectedSamlVersion.equals(actualSamlVersion)) {
      throw new ModuleException(
                                String
                                    .format(ERROR_MESSAGE, expectedSamlVersion, actualSamlVersion),
                                SamlError.INVALID_VERSION);
    }
  }
}
