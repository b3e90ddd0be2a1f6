/*
 * Overrides only the signed-assertion step of WSS4J's validator. validateTrustChain starts as
 * false, so unless setValidateTrustChain(true) is called, the key of a signed assertion is not
 * checked against trust.
 */
package com.garletia.modules.wss.internal.incoming;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.Credential;

/**
 * WSS4J's SAML assertion validator, whose trust check of a signed assertion's key can be turned off.
 */
public class SamlAssertionValidator extends org.apache.wss4j.dom.validate.SamlAssertionValidator {

  private boolean validateTrustChain;

  public void setValidateTrustChain(boolean validateTrustChain) {
    this.validateTrustChain = validateTrustChain;
  }

  @Override
  protected Credential verifySignedAssertion(SamlAssertionWrapper samlAssertion, RequestData data) throws WSSecurityException {
    if (validateTrustChain) {
      return super.verifySignedAssertion(samlAssertion, data);
    }
    // The returned credential carries only the assertion, with none of the key or certificate data
    // the parent check would add.
    Credential credential = new Credential();
    credential.setSamlAssertion(samlAssertion);
    return credential;
  }
}
