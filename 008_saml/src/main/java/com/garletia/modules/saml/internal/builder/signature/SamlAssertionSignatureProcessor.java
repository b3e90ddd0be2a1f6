package com.garletia.modules.saml.internal.builder.signature;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;

/**
 * Implementors of this interface are responsible for signing the generated assertion, if applicable.
 */
public interface SamlAssertionSignatureProcessor {

  /**
   * Sign the provided assertion.
   *
   * @param samlAssertionWrapper assertion.
   */
  void signAssertion(SamlAssertionWrapper samlAssertionWrapper);
}
