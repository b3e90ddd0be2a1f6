/*
 * Shared base for enveloped signatures, where the signature element sits inside the content it
 * signs. getReference asks the subclass for the target element and stores it, then asks for the
 * URI, and builds a reference with the enveloped transform. The stored element is what
 * getSignatureParentNode returns, so getReference must be called first; before that call the
 * parent is null. The static factory picks the whole-document subclass or the XPath subclass from
 * elementPath.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.PARAMETERS;
import static com.garletia.modules.cryptography.internal.xml.impl.XmlKeyImpl.getXMLSignatureFactory;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class EnvelopedSignatureContextProvider implements SignatureContextProvider {

  private final XmlSignDigestAlgorithm digestAlgorithm;
  /**
   * Set only by getReference; read by getSignatureParentNode and by subclasses when they build the
   * URI.
   */
  protected Element referencedElement;
  protected Document document;
  protected String elementPath;

  protected EnvelopedSignatureContextProvider(XmlSignDigestAlgorithm digestAlgorithm, Document document, String elementPath) {
    this.digestAlgorithm = digestAlgorithm;
    this.document = document;
    this.elementPath = elementPath;
  }

  @Override
  public Reference getReference() {
    try {
      // Must run before getReferencedURI, which is evaluated later in this method and may read
      // this field.
      referencedElement = getReferencedElement();
      DigestMethod digestMethod =
          getXMLSignatureFactory().newDigestMethod(digestAlgorithm.getAlgorithm(), null);
      // The enveloped transform removes the Signature element from the data before digesting,
      // which lets the signature live inside the element it signs.
      Transform transform =
          getXMLSignatureFactory().newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
      return getXMLSignatureFactory().newReference(getReferencedURI(), digestMethod,
                                                   singletonList(transform), null, null);
    } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
      throw new ModuleException(createStaticMessage("Error getting reference of element to sign"), PARAMETERS, e);
    }
  }

  @Override
  public List<XMLObject> getReferencedObjects() {
    return emptyList();
  }

  @Override
  public Node getSignatureParentNode() {
    return referencedElement;
  }

  protected abstract Element getReferencedElement();

  protected abstract String getReferencedURI();

  protected static SignatureContextProvider contextProviderForElementPath(XmlSignDigestAlgorithm digestAlgorithm,
                                                                          Document document, String elementPath) {
    // Only null selects the whole document; any other value, including an empty string, is treated
    // as an XPath query.
    if (elementPath == null) {
      return new DocumentWiseEnvelopedSignatureContextProvider(digestAlgorithm, document);
    } else {
      return new QueryBasedEnvelopedSignatureContextProvider(digestAlgorithm, document, elementPath);
    }
  }
}
