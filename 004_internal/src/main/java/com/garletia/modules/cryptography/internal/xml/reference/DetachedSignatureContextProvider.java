/*
 * Builds the signing context for a detached signature over one element chosen by elementPath.
 * getReference resolves the path, makes sure the element has an ID attribute, and returns a
 * reference of the form "#id" with only a digest method and no transforms. The signature element
 * is placed under the document's root element, and no extra objects are embedded in it.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.PARAMETERS;
import static com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl.getXMLSignatureFactory;
import static java.util.Collections.emptyList;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.internal.xml.XMLUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DetachedSignatureContextProvider implements SignatureContextProvider {

  private final XmlSignDigestAlgorithm digestAlgorithm;
  private final String elementPath;
  private final Document document;

  public DetachedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document, String elementPath) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
    this.elementPath = elementPath;
  }

  @Override
  public Reference getReference() {
    try {
      // If the element carries id="abc", the URI becomes "#abc". The helper call below is relied
      // on to leave the attribute present, because DOM getAttribute returns an empty string for a
      // missing attribute, which would give a bare "#".
      Element idElement = XMLUtils.validateXpathInDocument(document, elementPath);
      String idAttrName = XMLUtils.getIDAttributeName(idElement);
      XMLUtils.setAttributeAsIdCreatingIfNotFound(idElement, idAttrName);
      String uri = String.format("#%s", idElement.getAttribute(idAttrName));
      DigestMethod digestMethod =
          getXMLSignatureFactory().newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      return getXMLSignatureFactory().newReference(uri, digestMethod);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      // An unknown digest algorithm, or one with bad parameters, surfaces as a PARAMETERS error.
      throw new ModuleException(createStaticMessage("Error getting reference of element to sign"), PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {
    return emptyList();
  }

  @Override
  public Node getSignatureParentNode() {
    return document.getDocumentElement();
  }
}
