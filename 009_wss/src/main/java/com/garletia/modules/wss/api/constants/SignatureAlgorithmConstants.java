/*
 * Each constant is paired with a fixed URI from one of two sources: RSA with SHA-1 and DSA come
 * from WSConstants, and the SHA-2 RSA variants come from XMLSignature.
 */
package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;
import org.apache.xml.security.signature.XMLSignature;

/**
 * Signature algorithms; toString() gives the WSS4J URI.
 */
public enum SignatureAlgorithmConstants {
  RSA_SHA1(WSConstants.RSA_SHA1),
  /**
   * XMLSignature is the XML Security library's class, and it holds these URIs.
   */
  RSA_SHA256(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256),
  RSA_SHA384(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384),
  RSA_SHA512(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512),
  DSA_SHA1(WSConstants.DSA);

  private final String uri;

  SignatureAlgorithmConstants(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
