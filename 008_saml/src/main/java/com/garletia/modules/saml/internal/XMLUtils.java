/*
 * Two static helpers: one parses an input stream into a DOM Document with DOCTYPEs refused and
 * entities not expanded, the other writes an element to an output stream. Each call builds its own
 * factory, so no state is shared between calls. The private constructor keeps the class from being
 * instantiated.
 */
package com.garletia.modules.saml.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses and writes the XML that the operations read and return.
 */
public class XMLUtils {

  private XMLUtils() {
    // Prevent instantiation.
  }

  /**
   * Parses the stream namespace aware, with document type declarations and external entities refused.
   */
  public static Document streamToDocument(InputStream content) throws ParserConfigurationException, IOException, SAXException {
    // A new factory on each call, so settings never carry over between parses.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps each element's namespace URI. Lookups by namespace or by local
    // name depend on it.
    factory.setNamespaceAware(true);
    // With this feature, any DOCTYPE in the input makes the parse fail with a SAXException.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder().parse(content);
  }

  public static void elementToStream(Element element, OutputStream outputStream) throws TransformerException {
    TransformerFactory factory = TransformerFactory.newInstance();
    // An empty string allows no protocol, so the transform cannot fetch an external DTD.
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    // In the same way, no external stylesheet may be fetched.
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    // The transformer has no stylesheet, so it copies the element and its descendants to the
    // stream unchanged.
    factory.newTransformer().transform(new DOMSource(element), new StreamResult(outputStream));
  }
}
