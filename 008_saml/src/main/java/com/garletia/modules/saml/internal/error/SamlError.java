package com.garletia.modules.saml.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * SIGNATURE_VERIFICATION, INVALID_VERSION and INVALID_METHOD sit under VALIDATION, which itself
 * sits under Mule's VALIDATION, so a handler for either parent catches them.
 */
public enum SamlError implements ErrorTypeDefinition<SamlError> {

  /**
   * Error type for errors when creating Stores (Keystore, truststore)
   */
  STORE_ERROR,
  /**
   * Error type for errors when XML received is not correctly built.
   */
  INVALID_INPUT_XML,
  /**
   * Error type for errors when creating the assertion.
   */
  ASSERTION_CREATION,
  /**
   * Error type for generic validation errors.
   */
  VALIDATION((ErrorTypeDefinition) MuleErrors.VALIDATION),
  /**
   * Error type for signature verification error on validation operation.
   */
  SIGNATURE_VERIFICATION(VALIDATION),
  /**
   * Error type for invalid version error on validation operation.
   */
  INVALID_VERSION(VALIDATION),

  /**
  * Error type for invalid method error on validation operation.
  */
  INVALID_METHOD(VALIDATION);

  private ErrorTypeDefinition<? extends Enum<?>> parentError;

  SamlError(ErrorTypeDefinition<? extends Enum<?>> parentError) {
    this.parentError = parentError;
  }

  SamlError() {}

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // Constants built with the no-arg constructor leave parentError null and so report an empty
    // parent.
    return Optional.ofNullable(parentError);
  }
}
