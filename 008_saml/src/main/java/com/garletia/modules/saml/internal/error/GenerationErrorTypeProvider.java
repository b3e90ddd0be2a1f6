/*
 * Declares the error types that the generation operation may raise: keystore problems, malformed
 * input XML, and assertion creation failures.
 */
package com.garletia.modules.saml.internal.error;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Allowed error types issue during the generation operation.
 */
public class GenerationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // A new set is returned on each call, holding three of the SamlError types.
    return new HashSet<>(Arrays.asList(SamlError.STORE_ERROR, SamlError.INVALID_INPUT_XML,
                                       SamlError.ASSERTION_CREATION));
  }
}
