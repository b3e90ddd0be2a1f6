/*
 * Hides which extractor implementation is used behind a static create method.
 */
package com.garletia.modules.saml.internal.extract;

import com.garletia.modules.saml.internal.validation.SamlValidationConfig;

public class SamlAssertionExtractorFactory {

  private SamlAssertionExtractorFactory() {
  }

  /**
   * Only the namespace directory is taken from the validation config, together with the caller's
   * element path.
   */
  public static SamlAssertionExtractor create(SamlValidationConfig samlValidationConfig, String elementPath) {
    return new DefaultSamlAssertionExtractor(elementPath, samlValidationConfig.getNamespaceDirectory());
  }
}
