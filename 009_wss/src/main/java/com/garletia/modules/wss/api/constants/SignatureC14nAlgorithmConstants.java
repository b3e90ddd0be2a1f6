/*
 * There are four choices: exclusive or inclusive canonicalization, each with or without comments,
 * and each has a fixed URI.
 */
package com.garletia.modules.wss.api.constants;

import org.apache.wss4j.dom.WSConstants;

/**
 * Canonicalization algorithms of a signature; toString() gives the WSS4J URI.
 */
public enum SignatureC14nAlgorithmConstants {
  /**
   * The exclusive forms leave out namespace declarations that the signed element does not use, so
   * a signed fragment keeps its digest when it is placed in another envelope.
   */
  ExclusiveXMLCanonicalization_1_0(WSConstants.C14N_EXCL_OMIT_COMMENTS),
  ExclusiveXMLCanonicalizationWithComments_1_0(WSConstants.C14N_EXCL_WITH_COMMENTS),
  XMLCanonicalization_1_0(WSConstants.C14N_OMIT_COMMENTS),
  XMLCanonicalizationWithComments_1_0(WSConstants.C14N_WITH_COMMENTS);

  private final String uri;

  SignatureC14nAlgorithmConstants(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
