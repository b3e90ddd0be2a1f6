/*
 * Each constant holds one fixed canonicalization URI, set when the constant is created.
 */
package com.garletia.modules.saml.api.signature.algorithm;

/**
 * Canonicalization algorithms of a signature; toString() gives the XML-DSig URI.
 */
public enum SignatureC14nAlgorithm {
  ExclusiveXMLCanonicalization_1_0("http://www.w3.org/2001/10/xml-exc-c14n#"),
  ExclusiveXMLCanonicalizationWithComments_1_0("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"),
  XMLCanonicalization_1_0("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
  XMLCanonicalization_1_1("http://www.w3.org/2006/12/xml-c14n11");

  private final String uri;

  SignatureC14nAlgorithm(String uri) {
    this.uri = uri;
  }

  /**
   * String conversion yields the URI. name() still gives the Java constant name, such as
   * XMLCanonicalization_1_1.
   */
  @Override
  public String toString() {
    return uri;
  }
}
