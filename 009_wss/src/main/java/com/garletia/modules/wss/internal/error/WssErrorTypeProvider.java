package com.garletia.modules.wss.internal.error;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The WSS operations may raise any of the module's error types.
 */
public class WssErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return new HashSet<>(Arrays.asList(WssError.values()));
  }
}
