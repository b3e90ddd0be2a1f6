package com.garletia.modules.saml.api.constants;

/**
 * Defines the possible action to perform over a message element being added to the WS-Security message.
 *
 */
public enum Action {
  /**
   * Replaces the current element with the new one
   */
  REPLACE,

  /**
   * Adds the new element keeping the old one
   */
  PREPEND
}
