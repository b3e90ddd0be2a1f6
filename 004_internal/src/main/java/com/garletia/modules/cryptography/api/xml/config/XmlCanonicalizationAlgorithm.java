/*
 * Maps each canonicalization choice to the URI that getAlgorithm returns.
 */
package com.garletia.modules.cryptography.api.xml.config;

/**
 * Canonicalization algorithms of XML signatures; getAlgorithm() gives the URI.
 */
public enum XmlCanonicalizationAlgorithm {
  EXCLUSIVE("http://www.w3.org/2001/10/xml-exc-c14n#"),
  /**
   * Each WithComments variant uses its base URI with "WithComments" added as the fragment.
   */
  EXCLUSIVE_WITH_COMMENTS("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"),
  INCLUSIVE("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
  INCLUSIVE_WITH_COMMENTS("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

  private final String algorithm;

  XmlCanonicalizationAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
