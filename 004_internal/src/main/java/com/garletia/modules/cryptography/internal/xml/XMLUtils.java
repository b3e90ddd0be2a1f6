/*
 * Parses, serialises and queries DOM documents. Bytes or streams become namespace-aware documents
 * through the runtime's secure factories. XPath queries run with the dsig prefix bound to the XML
 * Signature namespace, and documents are written back to bytes without indentation. Further
 * helpers find or create an ID attribute on an element and resolve an absolute XPath to exactly
 * one element.
 */
package com.garletia.modules.cryptography.internal.xml;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.util.CryptoModuleStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.xmlsecurity.XMLSecureFactories;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

  public static final String NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION = "No element was found with the given elementPath. If your expression is right, this could be a (failed) attempt at xml signature wrapping attack.";
  public static final String MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION = "More than one element were found with the given elementPath but only one is allowed";
  public static final String MORE_THAN_ONE_SIGNATURE_FOUND =
      "More than one signature was found in the xml source. Try to target the desired one with the elementPath attribute.";
  private static final String ID = "id";
  /**
   * Binds only the prefix dsig, compared ignoring case, to the XML Signature namespace, so
   * expressions such as //dsig:Signature resolve; any other prefix maps to null.
   */
  private static final NamespaceContext NAMESPACE_CONTEXT = new NamespaceContext() {

    @Override
    public String getNamespaceURI(String prefix) {
      return prefix.equalsIgnoreCase("dsig") ? "http://www.w3.org/2000/09/xmldsig#" : null;
    }

    @Override
    public String getPrefix(String namespaceURI) {
      return namespaceURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#") ? "dsig" : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
      return namespaceURI.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#") ? Collections.singletonList("dsig").iterator()
          : Collections.emptyIterator();

    }

  };

  private XMLUtils() {}

  public static byte[] createXmlUsing(Document doc) {
    try {
      // Output the resulting document.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      StreamResult result = new StreamResult(bos);
      TransformerFactory transformerFactory = XMLSecureFactories.createDefault().getTransformerFactory();
      // Setting external DTD and stylesheet access to the empty string permits no protocol under
      // JAXP, and secure processing is also turned on for the transformer.
      transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
      transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
      transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      Transformer trans = transformerFactory.newTransformer();

      DOMSource source = new DOMSource(doc);
      // With indentation off, the output bytes carry only the whitespace already present in the
      // DOM.
      trans.setOutputProperty(OutputKeys.INDENT, "no");
      trans.transform(source, result);
      return bos.toByteArray();
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not build signed org.mule.security.encryption.xml"),
                                     e);
    }
  }

  /**
   * The byte array is read through the stream overload, so parse failures surface as
   * MuleRuntimeException.
   */
  public static Document documentBasedOnThe(byte[] xml) {
    return (documentBasedOnThe(new ByteArrayInputStream(xml)));
  }

  public static Document documentBasedOnThe(final InputStream inputStream) {
    try {
      DocumentBuilderFactory factory = XMLSecureFactories.createDefault().getDocumentBuilderFactory();
      // Namespace awareness lets the dsig-prefixed XPath queries in getElements match namespaced
      // elements.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(inputStream);
      // normalize merges adjacent text nodes and removes empty ones, giving a stable tree for
      // later queries.
      document.normalize();
      return document;
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not create signed Document"), e);
    }
  }

  public static NodeList getElements(String xpathExpr, Document document) {
    try {
      XPathFactory xPathfactory = XPathFactory.newInstance();
      XPath xpath = xPathfactory.newXPath();
      xpath.setNamespaceContext(NAMESPACE_CONTEXT);

      if (!CryptoModuleStringUtils.isBlank(xpathExpr)) {
        XPathExpression expr = xpath.compile(xpathExpr);
        NodeList result = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        // An expression that matches nothing is a PARAMETERS error, so any list returned from this
        // branch has at least one node.
        if (result.getLength() == 0) {
          throw new ModuleException(I18nMessageFactory.createStaticMessage("No XML nodes selected"), CryptoErrors.PARAMETERS);
        }
        return result;
      } else //Without an expression, the document element is used.
      {
        return new SingleNodeSet(document.getDocumentElement());
      }
    } catch (XPathExpressionException e) {
      // Compile and evaluation errors are both reported as PARAMETERS errors that name the
      // expression.
      String message = String.format("Error evaluating Xpath expression '%s'", xpathExpr);
      throw new ModuleException(I18nMessageFactory.createStaticMessage(message), CryptoErrors.PARAMETERS, e);
    }

  }

  /**
   * Returns the first attribute name equal to id ignoring case and keeps its spelling, so an
   * element with Id="a1" yields "Id"; without such an attribute it yields "id".
   */
  public static String getIDAttributeName(Element element) {
    List<Node> attributes = NodeListUtils.toList(element.getAttributes());
    Optional<String> foundName = attributes.stream().map(Node::getNodeName).filter(attrName -> attrName.equalsIgnoreCase(ID))
        .findFirst();
    return foundName.orElse(ID);
  }


  /**
   * getAttribute returns an empty string for an absent attribute, so missing and empty values both
   * get a random UUID, while existing values are kept.
   */
  public static void setAttributeAsIdCreatingIfNotFound(Element element, String attributeName) {
    String currentValue = element.getAttribute(attributeName);
    if (currentValue.isEmpty()) {
      element.setAttribute(attributeName, UUID.randomUUID().toString());
    }
    // Marking the attribute as the element's ID lets Document.getElementById and other ID-based
    // lookups find the element.
    element.setIdAttribute(attributeName, true);
  }


  /**
   * Resolves an absolute XPath to a single element: "/a/b" is evaluated, while "//b" or "b" is
   * rejected with IllegalStateException, as is a path matching several nodes.
   */
  public static Element validateXpathInDocument(Document document, String expression) {
    if (!expression.startsWith("//") && expression.startsWith("/")) {//We can use XPATH from the XML Root.
      NodeList nodeList = getElements(expression, document);
      // The expression did not point to any Node in the Document.
      if (nodeList.getLength() == 0) {
        throw new IllegalStateException(NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION);
      }
      if (nodeList.getLength() > 1) {
        throw new IllegalStateException(MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION);
      }
      return (Element) nodeList.item(0);
    } else {
      String message = String.format("The provided xpath expression '%s' is not absolute", expression);
      throw new IllegalStateException(message);
    }
  }
}
