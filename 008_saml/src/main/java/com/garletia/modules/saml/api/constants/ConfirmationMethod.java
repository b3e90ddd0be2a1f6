package com.garletia.modules.saml.api.constants;

/**
 * A confirmation method defines how the relying party can verify the authenticity of a SAML subject.
 *
 */
public enum ConfirmationMethod {
  /**
   * Any bearer of the attribute is acceptable and there is no need to demonstrate that they are the original requester.
   */
  BEARER,
  /**
   * The requester must prove possession of the key associated with the subject.
   */
  HOLDER_OF_KEY,
  /**
   * The SAML authority enforces details, and passes out the assertion to interested parties.
   */
  SENDER_VOUCHES
}
