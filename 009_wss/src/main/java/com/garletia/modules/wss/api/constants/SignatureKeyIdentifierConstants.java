package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;

/**
 * How a signature refers to its key; getNumVal() gives the WSS4J key identifier type.
 */
public enum SignatureKeyIdentifierConstants {
  ISSUER_SERIAL(WSConstants.ISSUER_SERIAL),
  DIRECT_REFERENCE(WSConstants.BST_DIRECT_REFERENCE),
  X509_KEY_IDENTIFIER(WSConstants.X509_KEY_IDENTIFIER),
  SKI_KEY_IDENTIFIER(WSConstants.SKI_KEY_IDENTIFIER),
  THUMBPRINT(WSConstants.THUMBPRINT_IDENTIFIER);

  private final int numVal;

  SignatureKeyIdentifierConstants(int numVal) {
    this.numVal = numVal;
  }

  public int getNumVal() {
    return numVal;
  }
}
