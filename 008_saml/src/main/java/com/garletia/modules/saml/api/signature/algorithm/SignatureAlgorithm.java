/*
 * Each constant holds one fixed URI, set when the constant is created.
 */
package com.garletia.modules.saml.api.signature.algorithm;

/**
 * Signature algorithms; toString() gives the XML-DSig URI.
 */
public enum SignatureAlgorithm {
  RSA_SHA1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
  RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
  RSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"),
  RSA_SHA512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"),
  DSA_SHA1("http://www.w3.org/2000/09/xmldsig#dsa-sha1"),
  ECDSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");

  private final String uri;

  SignatureAlgorithm(String uri) {
    this.uri = uri;
  }

  /**
   * Gives the URI, not the constant name, so string conversion of RSA_SHA256 yields its rsa-sha256
   * URI. name() still returns "RSA_SHA256".
   */
  @Override
  public String toString() {
    return uri;
  }
}
