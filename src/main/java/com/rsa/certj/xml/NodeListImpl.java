/*
 * Collects DOM nodes in the order they are added and exposes them as a NodeList.
 */
package com.rsa.certj.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list that its builder fills in order.
 */
public class NodeListImpl implements NodeList {

    private Vector nodes = new Vector();

    public void add(Node node) {
        nodes.addElement(node);
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        // An index out of range gives null instead of an exception, as DOM NodeList.item does.
        if (index < 0 || index >= nodes.size())
            return null;
        return (Node) nodes.elementAt(index);
    }
}
