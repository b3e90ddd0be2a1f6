/*
 * A NodeList of length one holding a single node; getElements returns it when no XPath expression
 * is given, so callers can treat the document element like a query result.
 */
package com.garletia.modules.cryptography.internal.xml;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of the NodeList interface that stores only a one
 * node.
 */
public class SingleNodeSet implements NodeList {

  Set<Node> nodes = new HashSet<Node>();

  public SingleNodeSet(Node node) {
    this.nodes.add(node);
  }

  @Override
  public Node item(int index) {
    // Index 0 returns the stored node; any index above 0 throws MuleRuntimeException.
    if (index > 0) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Out of range"));
    }
    return (Node) nodes.toArray()[0];
  }

  @Override
  public int getLength() {
    return 1;
  }
}
