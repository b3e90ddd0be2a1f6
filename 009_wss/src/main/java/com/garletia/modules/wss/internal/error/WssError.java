package com.garletia.modules.wss.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * Error types of the WSS operations. SECURITY sits under the host's SECURITY.
 */
public enum WssError implements ErrorTypeDefinition<WssError> {
  /**
   * The configuration could not be set up.
   */
  INVALID_CONFIGURATION,
  /**
   * A certificate could not be read from a store.
   */
  MISSING_CERTIFICATE,
  /**
   * The message security could not be validated or built.
   */
  SECURITY((ErrorTypeDefinition) MuleErrors.SECURITY),
  /**
   * The security could not be applied to the message.
   */
  APPLY,
  /**
   * An algorithm is not approved in FIPS mode.
   */
  FIPS_VIOLATION;

  private ErrorTypeDefinition<? extends Enum<?>> parentError;

  WssError(ErrorTypeDefinition<? extends Enum<?>> parentError) {
    this.parentError = parentError;
  }

  WssError() {}

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parentError);
  }
}
