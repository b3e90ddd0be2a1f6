/*
 * Declares the error types that the validation operation may raise: SAML-specific validation
 * failures plus keystore and input XML errors.
 */
package com.garletia.modules.saml.internal.error;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Allowed error types issue during the validation operation.
 */
public class ValidationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // SIGNATURE_VERIFICATION, INVALID_VERSION and INVALID_METHOD have VALIDATION as their parent,
    // and VALIDATION is itself listed as well.
    return new HashSet<>(Arrays.asList(SamlError.SIGNATURE_VERIFICATION, SamlError.INVALID_VERSION,
                                       SamlError.INVALID_METHOD, SamlError.VALIDATION, SamlError.STORE_ERROR,
                                       SamlError.INVALID_INPUT_XML));
  }
}
