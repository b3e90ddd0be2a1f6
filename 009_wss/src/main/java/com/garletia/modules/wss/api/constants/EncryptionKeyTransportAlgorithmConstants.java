package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;

/**
 * Algorithms that encrypt the generated symmetric key; toString() gives the WSS4J URI.
 */
public enum EncryptionKeyTransportAlgorithmConstants {
  KEYTRANSPORT_RSA15(WSConstants.KEYTRANSPORT_RSA15),
  KEYTRANSPORT_RSAOAEP(WSConstants.KEYTRANSPORT_RSAOAEP),
  KEYTRANSPORT_RSAOAEP_XENC11(WSConstants.KEYTRANSPORT_RSAOAEP_XENC11);

  private final String uri;

  EncryptionKeyTransportAlgorithmConstants(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
