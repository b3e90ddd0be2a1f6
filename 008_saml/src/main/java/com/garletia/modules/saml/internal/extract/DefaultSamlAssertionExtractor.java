/*
 * Reads an XML stream and returns one element of it wrapped as a WSS4J SAML assertion. The content
 * is parsed into a DOM document, then an XPathResolver built from the element path and namespace
 * directory picks the element. Parse failures and wrapping failures both surface as a
 * ModuleException with the INVALID_INPUT_XML error type.
 */
package com.garletia.modules.saml.internal.extract;

import com.garletia.modules.saml.api.config.NamespaceDirectory;
import com.garletia.modules.saml.internal.XMLUtils;
import com.garletia.modules.saml.internal.error.SamlError;
import com.garletia.modules.saml.internal.xpath.XPathResolver;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DefaultSamlAssertionExtractor implements SamlAssertionExtractor {


  /**
   * Built once in the constructor, so every extract call on this instance resolves the same path.
   */
  private XPathResolver xPathResolver;

  public DefaultSamlAssertionExtractor(String elementPath, NamespaceDirectory namespaceDirectory) {
    this.xPathResolver = new XPathResolver(elementPath, namespaceDirectory);
  }

  public SamlAssertionWrapper extract(InputStream content) {
    Document document = null;
    try {
      // Parser setup, I/O and malformed-XML failures all map to the same error, so callers cannot
      // tell them apart by error type.
      document = XMLUtils.streamToDocument(content);
    } catch (ParserConfigurationException | IOException | SAXException e) {
      throw new ModuleException("There was a problem parsing the given content as an XML", SamlError.INVALID_INPUT_XML, e);
    }
    // The resolved element is handed to the wrapper unchecked; how a non-matching path behaves
    // depends on the resolver.
    Element assertionElement = xPathResolver.resolve(document);
    try {
      // WSS4J throws here when the element cannot be read as an assertion, and that is rethrown as
      // invalid input.
      return new SamlAssertionWrapper(assertionElement);
    } catch (WSSecurityException e) {
      throw new ModuleException("There was a problem transforming the given element as a SAML Assertion", SamlError.INVALID_INPUT_XML,
                                e);
    }
  }
}
