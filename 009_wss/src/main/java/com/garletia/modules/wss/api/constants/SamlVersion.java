package com.garletia.modules.wss.api.constants;

/**
 * The SAML version of an assertion.
 */
public enum SamlVersion {
  SAML10, SAML11, SAML20
}
