/*
 * Pairs each XML signature algorithm constant with its W3C identifier URI, which getAlgorithm
 * returns unchanged.
 */
package com.garletia.modules.cryptography.internal.xml.config;

public enum XmlSignEncryptionAlgorithm {

  RSA_SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
  RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
  DSA_SHA1("http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
  /**
   * The only entry naming a keyed MAC; the others name public-key signature schemes.
   */
  HMAC_SHA1("http://www.w3.org/2000/09/xmldsig#hmac-sha1"),
  ECDSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");

  private final String algorithm;

  XmlSignEncryptionAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
