package com.garletia.modules.wss.internal.error;

/**
 * An algorithm that is not approved for use in FIPS mode.
 */
public class WssFipsSecurityException extends WssException {

  public WssFipsSecurityException(String message, Throwable cause) {
    super(message, WssError.FIPS_VIOLATION, cause);
  }
}
