/*
 * Declares CHECKSUM as the only error type that an operation using this provider may raise,
 * building a new mutable set on each call.
 */
package com.garletia.modules.cryptography.internal.errors;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ChecksumErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return new HashSet<>(Collections.singletonList(CryptoErrors.CHECKSUM));
  }
}
