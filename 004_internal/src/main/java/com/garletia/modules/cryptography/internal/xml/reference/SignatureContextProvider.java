/*
 * Decides what an XML signature points at and where it is placed. A provider supplies the
 * reference to sign, any objects to embed, the parent node for the signature, and optional hooks
 * that adjust the document before and after signing. createContextFor picks the provider for a
 * given signature type.
 */
package com.garletia.modules.cryptography.internal.xml.reference;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.PARAMETERS;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.xml.config.XmlSignDigestAlgorithm;
import com.garletia.modules.cryptography.api.xml.config.XmlSignatureType;

import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface SignatureContextProvider {

  Reference getReference();

  List<XMLObject> getReferencedObjects();

  Node getSignatureParentNode();

  /**
   * Both hooks return the document unchanged unless a provider overrides them.
   */
  default Document preProcess(Document document) {
    return document;
  }

  default Document postProcess(Document document) {
    return document;
  }

  static SignatureContextProvider createContextFor(XmlSignatureType type, XmlSignDigestAlgorithm digestAlgorithm,
                                                   Document document, String elementPath) {
    // A null type throws NullPointerException from the switch; the default branch covers any enum
    // value without a case here.
    switch (type) {
      case DETACHED:
        return new DetachedSignatureContextProvider(digestAlgorithm, document, elementPath);
      case ENVELOPED:
        return EnvelopedSignatureContextProvider.contextProviderForElementPath(digestAlgorithm, document, elementPath);
      case ENVELOPING:
        return new EnvelopingSignatureContextProvider(digestAlgorithm, document);
      default:
        throw new ModuleException(createStaticMessage("Invalid signature type"), PARAMETERS);
    }
  }
}
