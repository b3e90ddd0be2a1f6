package com.garletia.modules.saml.internal.xpath;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the prefixes of an xpath expression through a prefix to URI map. An unknown prefix has no namespace.
 */
public class XPathNamespaceContext implements NamespaceContext {

  private final Map<String, String> namespaces;

  public XPathNamespaceContext(Map<String, String> namespaces) {
    this.namespaces = namespaces;
  }

  @Override
  public String getNamespaceURI(String prefix) {
    return namespaces.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
  }

  @Override
  public String getPrefix(String namespaceURI) {
    Iterator<String> prefixes = getPrefixes(namespaceURI);
    return prefixes.hasNext() ? prefixes.next() : null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI) {
    return namespaces.entrySet().stream().filter(entry -> entry.getValue().equals(namespaceURI)).map(Map.Entry::getKey)
        .iterator();
  }
}
