package com.garletia.modules.wss.internal.error;

/**
 * Message security that could not be validated or built.
 */
public class WssSecurityException extends WssException {

  public WssSecurityException(String message) {
    this(message, null);
  }

  public WssSecurityException(String message, Throwable cause) {
    super(message, WssError.SECURITY, cause);
  }
}
