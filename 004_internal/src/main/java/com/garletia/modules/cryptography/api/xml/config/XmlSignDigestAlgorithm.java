/*
 * Maps each digest choice to the URI that getAlgorithm returns.
 */
package com.garletia.modules.cryptography.api.xml.config;

/**
 * Digest algorithms of XML signatures; getAlgorithm() gives the URI.
 */
public enum XmlSignDigestAlgorithm {
  SHA1("http://www.w3.org/2000/09/xmldsig#sha1"),
  /**
   * SHA256 and SHA512 use URIs in the xmlenc namespace, while SHA1 uses the xmldsig one.
   */
  SHA256("http://www.w3.org/2001/04/xmlenc#sha256"),
  SHA512("http://www.w3.org/2001/04/xmlenc#sha512");

  private final String algorithm;

  XmlSignDigestAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
