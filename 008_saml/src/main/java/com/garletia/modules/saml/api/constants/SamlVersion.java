package com.garletia.modules.saml.api.constants;

/**
 * Possible versions for SAML elements.
 *
 */
public enum SamlVersion {
  /**
   * SamlUtils maps each constant by hand; any new constant makes getVersion throw.
   */
  SAML_20, SAML_11;
}
