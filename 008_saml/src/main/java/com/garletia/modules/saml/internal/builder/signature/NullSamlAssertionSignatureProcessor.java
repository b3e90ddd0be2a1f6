package com.garletia.modules.saml.internal.builder.signature;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;

/**
 * Null implementation of {@link SamlAssertionSignatureProcessor}. Used when the message is not set to be signed.
 */
public class NullSamlAssertionSignatureProcessor implements SamlAssertionSignatureProcessor {

  /**
   * Chosen when no signature is configured; the assertion is left unsigned and unchanged.
   */
  @Override
  public void signAssertion(SamlAssertionWrapper samlAssertionWrapper) {
    // intentionally does nothing.
  }
}
