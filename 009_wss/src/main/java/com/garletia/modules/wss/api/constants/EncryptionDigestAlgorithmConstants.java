package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;

/**
 * Digest algorithms of the key transport; toString() gives the WSS4J URI.
 */
public enum EncryptionDigestAlgorithmConstants {
  SHA1(WSConstants.SHA1),
  SHA256(WSConstants.SHA256),
  SHA384(WSConstants.SHA384),
  SHA512(WSConstants.SHA512);

  private final String uri;

  EncryptionDigestAlgorithmConstants(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
