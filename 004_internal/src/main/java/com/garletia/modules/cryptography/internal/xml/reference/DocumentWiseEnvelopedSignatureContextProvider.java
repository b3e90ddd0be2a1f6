/*
 * Enveloped signature context for the whole document: the root element becomes the signature's
 * parent, and the empty reference URI selects the entire document, so everything except the
 * signature itself is digested.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocumentWiseEnvelopedSignatureContextProvider extends EnvelopedSignatureContextProvider {

  public DocumentWiseEnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document) {
    super(digestAlgorithm, document, "");
  }

  @Override
  protected Element getReferencedElement() {
    return document.getDocumentElement();
  }

  @Override
  protected String getReferencedURI() {
    return "";
  }
}
