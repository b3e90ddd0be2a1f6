package com.garletia.modules.cryptography.internal.xml.impl;

import com.garletia.modules.cryptography.internal.util.CryptoModuleStringUtils;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.util.function.Predicate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.mule.runtime.api.util.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Chooses which signature validate() checks when a document holds more than one.
 */
public class SignatureFilterSelector {

  private static final String DSIG_OBJECT_ELEMENT = "dsig:Object";

  /**
   * Target signatures in an elementPath based manner. Notice that the elementPath is relative to the document tree, as defined
   * by element attachment. In the case of enveloping signatures, the target elementPath is supposed to point to an element
   * inside the Object element.
   */
  public static Predicate<Pair<DOMValidateContext, XMLSignature>> forDocumentAndElementPath(Document document,
                                                                                            String elementPath) {
    // A blank path lets every signature pass, so the caller takes the first one in document order.
    if (CryptoModuleStringUtils.isBlank(elementPath)) {
      return signaturePair -> true;
    }

    Element target = XMLUtils.validateXpathInDocument(document, elementPath);
    Node targetParent = target.getParentNode();

    // In the case of enveloping signatures, ignore elementPath and use parent signature.
    if (targetParent.getNodeName().equals(DSIG_OBJECT_ELEMENT)
        && targetParent.getNamespaceURI().equals(XMLSignature.XMLNS)) {
      // The parent of the Object element is the enveloping Signature element. isEqualNode compares
      // structure, not identity.
      Element envelopingSignature = (Element) targetParent.getParentNode();
      return signaturePair -> signaturePair.getFirst().getNode().isEqualNode(envelopingSignature);
    }

    String uriToMatch;
    // The root element is referenced by the empty URI, as an enveloped signature over the whole
    // document.
    if (target.isSameNode(document.getDocumentElement())) {
      uriToMatch = "";
    } else {
      String idAttrName = XMLUtils.getIDAttributeName(target);
      // Registering the attribute as a DOM ID lets the "#id" reference resolve in this same
      // document during validation.
      target.setIdAttribute(idAttrName, true);
      uriToMatch = "#" + target.getAttribute(idAttrName);
    }
    // Any Reference of the SignedInfo may select the signature; one without a URI never does.
    return signaturePair -> signaturePair.getSecond().getSignedInfo().getReferences().stream()
        .anyMatch(reference -> uriToMatch.equals(reference.getURI()));
  }

}
