/*
 * Writes one element's attribute and namespace nodes in canonical order for the Canonicalizer. The
 * caller passes the group of the nearest rendered ancestor, so a namespace declaration with the
 * same value there is not written again. When there is no such group, the xml: attributes in scope
 * from ancestors are merged in. The attributes are then sorted through an index map keyed by
 * Canonicalizer.createSortedString and written one by one with
 * Canonicalizer.canonicalizeAttribute.
 */
package com.rsa.certj.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * One element of a node-set with its group of attribute and namespace nodes, keyed by node name.
 */
class AttributeGroup {

    private Node element;
    private Hashtable attrs;

    AttributeGroup(Node element, Hashtable attrs) {
        this.element = element;
        this.attrs = attrs;
    }

    Node getElement() {
        return element;
    }

    Hashtable getAttributes() {
        return attrs;
    }

    /**
     * Writes the group in canonical order. lastNs is the group of the nearest rendered ancestor;
     * its namespace declarations are not repeated.
     */
    void canonicalize(AttributeGroup lastNs, Writer w) throws IOException, XMLException {
        // A null table writes nothing.
        if (attrs == null)
            return;

        Hashtable last = (lastNs == null) ? null : lastNs.getAttributes();
        Hashtable group = attrs;
        // With no rendered ancestor, the element takes the xml: attributes in scope from its
        // ancestors, as the top element of a subtree does.
        Hashtable inherited = (lastNs == null) ? Canonicalizer.collectAncestorsXMLPrefix(element) : null;
        if (inherited != null) {
            // Copies the inherited table first so that the element's own attributes replace
            // inherited ones of the same name, and the stored table is left unchanged.
            group = new Hashtable(inherited);
            group.putAll(attrs);
        }
        int nA = group.size();
        String[] str = new String[nA];
        int[] map = new int[nA];
        Attr[] attrArray = new Attr[nA];

        // Hashtable order is arbitrary, so each attribute keeps its slot in attrArray and only the
        // index map is sorted.
        Enumeration en = group.elements();
        for (int i = 0; en.hasMoreElements(); i++) {
            attrArray[i] = (Attr) en.nextElement();
            map[i] = i;
            str[i] = Canonicalizer.createSortedString(attrArray[i], element);
        }

        // Afterwards map[0] is the index of the attribute whose sort string comes first.
        Canonicalizer.heapSort(map, str, nA);

        for (int i = 0; i < nA; i++) {
            Attr attr = attrArray[map[i]];
            String name = attr.getNodeName();

            // The xmlns:xml declaration is never written.
            if (name.equals(Canonicalizer.S_XMLNS + ":xml"))
                continue;

            // Namespace declarations are checked against the same name in the ancestor's group.
            if (name.equals(Canonicalizer.S_XMLNS) || name.startsWith(Canonicalizer.S_XMLNS + ":")) {
                Attr top = (last == null) ? null : (Attr) last.get(name);
                String value = attr.getNodeValue();

                if (name.equals(Canonicalizer.S_XMLNS) && value.length() == 0) {
                    // xmlns="" only undeclares a default namespace the ancestor rendered
                    if (top == null || top.getNodeValue().length() == 0)
                        continue;
                } else if (top != null && top.getNodeValue().equals(value)) {
                    continue;
                }
            }

            // Ordinary attributes, and declarations that differ from the ancestor, are always
            // written.
            Canonicalizer.canonicalizeAttribute(attr, w);
        }
    }
}
