package com.garletia.modules.saml.api.signature.algorithm;

/**
 * Digest algorithms of a signature; toString() gives the XML-DSig URI.
 */
public enum SignatureDigestAlgorithm {
  SHA1("http://www.w3.org/2000/09/xmldsig#sha1"),
  SHA256("http://www.w3.org/2001/04/xmlenc#sha256"),
  SHA384("http://www.w3.org/2001/04/xmldsig-more#sha384"),
  SHA512("http://www.w3.org/2001/04/xmlenc#sha512");

  private final String uri;

  SignatureDigestAlgorithm(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
