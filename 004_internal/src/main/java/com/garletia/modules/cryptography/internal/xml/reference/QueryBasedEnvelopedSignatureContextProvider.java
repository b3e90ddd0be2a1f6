/*
 * Enveloped signature over one element selected by the XPath in elementPath; the selected element
 * becomes the signature's parent.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueryBasedEnvelopedSignatureContextProvider extends EnvelopedSignatureContextProvider {

  public QueryBasedEnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document,
                                                     String elementPath) {
    super(digestAlgorithm, document, elementPath);
  }

  @Override
  protected Element getReferencedElement() {
    return XMLUtils.validateXpathInDocument(document, elementPath);
  }

  @Override
  protected String getReferencedURI() {
    // Relies on referencedElement, which the base getReference sets just before this call. The URI
    // is "#" followed by the element's ID value; for example, id="abc" gives "#abc".
    String idAttributeName = XMLUtils.getIDAttributeName(referencedElement);
    XMLUtils.setAttributeAsIdCreatingIfNotFound(referencedElement, idAttributeName);
    return String.format("#%s", referencedElement.getAttribute(idAttributeName));
  }
}
