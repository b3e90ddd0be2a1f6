/*
 * Compiles an XPath expression once, with prefixes from a NamespaceDirectory, and then selects a
 * single node from each document passed to resolve. The constructor rejects blank expressions
 * before compiling. Compile errors, evaluation errors and a match count other than one all surface
 * as a ModuleException with INVALID_INPUT_XML.
 */
package com.garletia.modules.saml.internal.xpath;

import com.garletia.modules.saml.api.config.NamespaceDirectory;
import com.garletia.modules.saml.api.config.NamespaceMapping;
import com.garletia.modules.saml.internal.error.SamlError;

import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves exactly one element of an XML document through an XPath expression.
 * Requiring a single match helps detect XML Signature Wrapping attacks.
 */
public class XPathResolver {

  public static final String NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION =
      "No element was found with the given elementPath. If your expression is right, this could be a (failed) attempt at xml signature wrapping attack.";
  public static final String MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION =
      "More than one element were found with the given elementPath but only one is allowed";
  /**
   * Set only by compileExpression during construction and reused for every resolve call.
   */
  private XPathExpression xPathExpression;

  public XPathResolver(String expression, NamespaceDirectory namespaceDirectory) {
    validateExpression(expression);
    compileExpression(expression, namespaceDirectory);
  }

  private void compileExpression(String expression, NamespaceDirectory namespaceDirectory) {
    try {
      XPathFactory xPathfactory = XPathFactory.newInstance();
      XPath xpath = xPathfactory.newXPath();

      // Collectors.toMap throws IllegalStateException when two mappings share a prefix; that is
      // not an XPathExpressionException, so it escapes the catch below unwrapped.
      xpath.setNamespaceContext(
                                new XPathNamespaceContext(namespaceDirectory.getNamespaces().stream()
                                    .collect(Collectors.toMap(NamespaceMapping::getPrefix,
                                                              NamespaceMapping::getUri))));
      xPathExpression = xpath.compile(expression);
    } catch (XPathExpressionException e) {
      String message = String.format("Error compiling Xpath expression '%s'", expression);
      throw new ModuleException(message, SamlError.INVALID_INPUT_XML, e);
    }
  }

  /**
   * StringUtils.isBlank treats null, empty and whitespace-only strings alike, so all of them fail
   * here.
   */
  private void validateExpression(String expression) {
    if (StringUtils.isBlank(expression)) {
      throw new ModuleException("XPath expression cannot be empty", SamlError.INVALID_INPUT_XML);
    }
  }

  /**
   * Exactly one match is accepted: zero and several matches both fail, so an ambiguous document
   * cannot pass with whichever node happens to come first.
   */
  public Element resolve(Document document) {
    NodeList nodeList = getNodeList(document);
    if (nodeList.getLength() == 0) {
      throw new ModuleException(NOT_FOUND_ELEMENT_WITH_GIVEN_VALIDATION_EXPRESSION, SamlError.INVALID_INPUT_XML);
    }
    if (nodeList.getLength() > 1) {
      throw new ModuleException(MORE_THAN_ONE_ELEMENT_FOUND_WITH_GIVEN_VALIDATION_EXPRESSION, SamlError.INVALID_INPUT_XML);
    }
    // The single match is cast to Element, so the expression is expected to select an element
    // node.
    return (Element) nodeList.item(0);
  }

  private NodeList getNodeList(Document document) {
    try {
      // NODESET makes evaluate return every match as a NodeList, which resolve then counts.
      return (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new ModuleException("There was an error evaluating the xpath expression", SamlError.INVALID_INPUT_XML, e);
    }
  }
}
