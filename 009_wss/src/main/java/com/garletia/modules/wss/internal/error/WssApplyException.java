package com.garletia.modules.wss.internal.error;

/**
 * Security that could not be applied to an outbound message.
 */
public class WssApplyException extends WssException {

  public WssApplyException(Exception cause) {
    super("Could not apply WSS: " + cause.getMessage(), WssError.APPLY, cause);
  }
}
