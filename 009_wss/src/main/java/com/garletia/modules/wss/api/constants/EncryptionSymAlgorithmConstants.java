/*
 * Each constant holds one fixed algorithm URI, taken from WSS4J's WSConstants when the enum is
 * loaded; the constant name is what a user picks, and the URI is the value the code passes on.
 */
package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;

/**
 * Symmetric encryption algorithms; toString() gives the WSS4J URI.
 */
public enum EncryptionSymAlgorithmConstants {
  TRIPLE_DES(WSConstants.TRIPLE_DES),
  AES_128(WSConstants.AES_128),
  AES_192(WSConstants.AES_192),
  AES_256(WSConstants.AES_256),
  /**
   * The GCM entries select AES in Galois/Counter Mode; the four entries above them select the CBC
   * forms.
   */
  AES_128_GCM(WSConstants.AES_128_GCM),
  AES_192_GCM(WSConstants.AES_192_GCM),
  AES_256_GCM(WSConstants.AES_256_GCM);

  private final String uri;

  EncryptionSymAlgorithmConstants(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
