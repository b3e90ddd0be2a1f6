/*
 * Builds the context for an enveloping signature, where the signed data is carried inside the
 * signature. The document's root element is wrapped in a ds:Object with Id "data", the reference
 * points at "#data", and the signature is appended directly to the document node. When the runtime
 * is not Java 8, the pre-process and post-process hooks adjust the document before and after
 * signing.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.PARAMETERS;
import static com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl.getXMLSignatureFactory;
import static java.util.Collections.singletonList;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EnvelopingSignatureContextProvider implements SignatureContextProvider {

  /**
   * Read once from the specification version property. Only "1.8" counts as Java 8; every other
   * value takes the non-Java-8 paths below.
   */
  private static final boolean IS_JAVA_8 = "1.8".equals(System.getProperty("java.specification.version"));

  private final XmlSignDigestAlgorithm digestAlgorithm;
  private final Document document;

  public EnvelopingSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
  }

  @Override
  public Document preProcess(Document document) {
    if (!IS_JAVA_8) {
      // Needed to not fail if there is more than one root element.
      document.setStrictErrorChecking(false);
    }
    return document;
  }

  @Override
  public Document postProcess(Document document) {
    if (!IS_JAVA_8) {
      // Nodes are collected first and removed afterwards, because removing them while walking the
      // live child list would shift the indexes and skip nodes.
      List<Node> invalidChildren = new LinkedList<>();
      for (int i = 0; i < document.getChildNodes().getLength(); i++) {
        Node child = document.getChildNodes().item(i);
        // Only top-level nodes with the "dsig" prefix are kept. Every other node is removed,
        // including one with no prefix such as a comment; for example, top-level [order,
        // dsig:Signature] would leave only dsig:Signature.
        if (!"dsig".equals(child.getPrefix())) {
          invalidChildren.add(child);
        }
      }
      invalidChildren.forEach(document::removeChild);
    }

    return document;
  }


  @Override
  public Reference getReference() {
    try {
      DigestMethod digestMethod =
          getXMLSignatureFactory().newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      // "#data" must match the Id given to the XMLObject in getReferencedObjects; changing one
      // without the other breaks the reference.
      return getXMLSignatureFactory().newReference("#data", digestMethod);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new ModuleException(createStaticMessage("Error getting reference of element to sign"), PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {
    List<XMLObject> objects = new ArrayList<>();

    XMLStructure structure = new DOMStructure(document.getDocumentElement());
    // The object gets Id "data", no MIME type, and UTF-8 encoding.
    objects.add(getXMLSignatureFactory().newXMLObject(singletonList(structure), "data", null, "UTF-8"));

    return objects;
  }

  @Override
  public Node getSignatureParentNode() {
    return document;
  }
}
