package com.garletia.modules.wss.api.constants;

/**
 * Subject confirmation methods of a SAML assertion.
 */
public enum SamlConfirmationMethod {
  BEARER("bearer"), HOLDER_OF_KEY("holder-of-key"), SENDER_VOUCHES("sender-vouches");

  private final String method;

  SamlConfirmationMethod(String method) {
    this.method = method;
  }

  /**
   * The method's URI for the version, e.g. urn:oasis:names:tc:SAML:2.0:cm:bearer for SAML20. SAML 1.0 and 1.1 share
   * the 1.0 URIs.
   */
  public String getMethodStringForSAML(SamlVersion samlVersion) {
    return (samlVersion == SamlVersion.SAML20 ? "urn:oasis:names:tc:SAML:2.0:cm:" : "urn:oasis:names:tc:SAML:1.0:cm:") + method;
  }
}
