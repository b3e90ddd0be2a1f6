package com.garletia.modules.saml.api.constants;

/**
 * Enumeration used to define the possible resource authorization result.
 *
 */
public enum Decision {
  /**
   * The requested resource is authorized.
   */
  PERMIT,
  /**
   * The resource permission to perform the action is indeterminate
   */
  INDETERMINATE,
  /**
   * The requested resource isn't authorized.
   */
  DENY
}
