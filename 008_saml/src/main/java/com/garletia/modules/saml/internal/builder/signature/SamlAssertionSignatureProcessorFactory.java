package com.garletia.modules.saml.internal.builder.signature;

import com.garletia.modules.saml.internal.generation.SamlGenerationConfig;

/**
 * Factory of {@link SamlAssertionSignatureProcessor}.
 */
public class SamlAssertionSignatureProcessorFactory {

  /**
   * Only the static create method is meant to be used.
   */
  private SamlAssertionSignatureProcessorFactory() {}

  /**
   * Create a {@link SamlAssertionSignatureProcessor} based on message generation details.
   *
   * @param samlGenerationConfig generation config.
   * @return the signature processor.
   */
  public static SamlAssertionSignatureProcessor create(SamlGenerationConfig samlGenerationConfig) {
    // A null signature selects the no-op processor; otherwise the config's isEncodeCertUnchunked
    // value decides whether certificate newlines are stripped.
    return samlGenerationConfig.getSignature() == null ? new NullSamlAssertionSignatureProcessor()
        : new DefaultSamlAssertionSignatureProcessor(samlGenerationConfig.getSignature(),
                                                     samlGenerationConfig.isEncodeCertUnchunked());
  }
}
