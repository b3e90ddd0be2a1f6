/*
 * Parses and reformats XML text through two independent static methods that share no state. One
 * builds a namespace-aware DOM Document with Mule's secure default parser factory. The other
 * reloads the text through XmlBeans with whitespace and comments dropped, and returns the input
 * unchanged if it fails to parse.
 */
package com.garletia.modules.wss.internal.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.mule.runtime.core.api.util.xmlsecurity.XMLSecureFactories;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
  
  public static Document stringToDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory factory = XMLSecureFactories.createDefault().getDocumentBuilderFactory();
    // Without namespace awareness, prefixed elements lose their namespace URIs and namespace-based
    // lookups on the result find nothing.
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(new InputSource(new StringReader(xml)));
  }
  
  public static String stripWhitespaces(String content) {
    XmlObject xml;
    try {
        // Strip-whitespace drops whitespace-only text between elements, so indented input
        // serializes back without those line breaks and spaces.
        xml = XmlObject.Factory.parse(content, new XmlOptions().setLoadStripWhitespace().setLoadStripComments());
    }
    catch(XmlException e) {
        // Content that cannot be parsed as XML is returned unchanged
        return content;
    }

    return xml.xmlText();
  }
}
