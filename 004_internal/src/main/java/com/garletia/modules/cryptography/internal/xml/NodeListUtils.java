/*
 * Copies the items of a DOM NodeList or NamedNodeMap into a java.util.List in index order, so
 * callers can stream over them; both overloads share one loop calling item(i) for i from 0 to
 * length minus 1.
 */
package com.garletia.modules.cryptography.internal.xml;

import java.util.LinkedList;
import java.util.List;
import java.util.function.IntFunction;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListUtils {

  private NodeListUtils() {}

  public static List<Node> toList(NodeList list) {
    return collectInList(list::item, list.getLength());
  }

  public static List<Node> toList(NamedNodeMap list) {
    return collectInList(list::item, list.getLength());
  }

  private static List<Node> collectInList(IntFunction<Node> nodeSupplier, int nodeCount) {
    LinkedList<Node> convertedList = new LinkedList<>();
    for (int i = 0; i < nodeCount; i++) {
      convertedList.addLast(nodeSupplier.apply(i));
    }
    return convertedList;
  }
}
