package com.garletia.modules.wss.internal.error;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A WSS configuration that could not be set up; the base of the module's errors.
 */
public class WssException extends ModuleException {

  public WssException(String message, Throwable cause) {
    this(message, WssError.INVALID_CONFIGURATION, cause);
  }

  protected WssException(String message, WssError type, Throwable cause) {
    super(message, type, cause);
  }
}
