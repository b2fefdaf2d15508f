/*
 * Applies the XPath filtering transform: every node of the input node-set is kept if the
 * expression, evaluated with that node as context, is true. The expression comes either from an
 * XPath element, whose text is the expression and whose namespaces resolve its prefixes, or from a
 * plain string; the element wins when both are set. On bytes the document is parsed, turned into a
 * node-set without comments, filtered and canonicalized without comments. toNodeset builds the
 * node-set in document order, placing after each element the namespace nodes from
 * Canonicalizer.collectNSNodesInAncestors and then its ordinary attributes. Xalan only knows real
 * tree nodes, so contextOf maps namespace nodes and split text runs to nodes it can evaluate.
 */
package com.rsa.certj.xml;

import java.util.Enumeration;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XPath filtering transform: keeps the nodes for which the XPath expression is true.
 */
public class XPATHTransformer extends Transformer {

    /**
     * Starts as the first URI of XPATH_LIST, the only one setTransformAlgorithm accepts.
     */
    private String transformAlgorithm = XPATH_LIST[0];
    /**
     * Set by the Node setter; when non-null, its text is used even if a string expression is also
     * set.
     */
    private Node xpathElement;
    private String xpathExpression;

    public XPATHTransformer() {
    }

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algorithm) throws XMLException {
        if (!XPATH_LIST[0].equals(algorithm)) {
            throw new XMLException("Not an XPath transform: " + algorithm);
        }
        transformAlgorithm = algorithm;
    }

    /**
     * Sets the XPath element; its text is the expression and its namespace declarations resolve
     * the prefixes in it.
     */
    public void setXPathExpression(Node xpathElement) {
        this.xpathElement = xpathElement;
    }

    public void setXPathExpression(String expression) {
        this.xpathExpression = expression;
    }

    public Node getXPathExpression() {
        return xpathElement;
    }

    public String getXPathExpressionAsString() {
        return xpathExpression;
    }

    public byte[] performTransformation(byte[] input, int in_off, int in_len) throws XMLException {
        // The node-set is built without comments, and the result is canonicalized without comments
        // as well.
        Node doc = ParserHandler.byteArrayToNode(input, in_off, in_len);
        return Canonicalizer.canonicalizeNodeset(performTransformation(toNodeset(doc, null, false)), false);
    }

    public NodeList performTransformation(NodeList nodes) throws XMLException {
        // A null node-set gives null.
        if (nodes == null)
            return null;

        String expr = (xpathElement != null) ? xpathElement.getTextContent() : xpathExpression;
        if (expr == null) {
            throw new XMLException("XPath expression not set");
        }

        NodeListImpl result = new NodeListImpl();
        try {
            // Prefixes in the expression resolve against the namespaces in scope at the XPath
            // element.
            PrefixResolverDefault prd = new PrefixResolverDefault(xpathElement);
            // Compiled once and then run for every node of the set.
            XPath xpath = new XPath(expr, null, prd, XPath.SELECT);
            XPathContext xpc = new XPathContext();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                // bool() applies XPath's boolean conversion, so a non-empty node-set or a non-zero
                // number keeps the node. Kept nodes stay in input order.
                if (xpath.execute(xpc, contextOf(n), prd).bool()) {
                    result.add(n);
                }
            }
        } catch (TransformerException e) {
            throw new XMLException("Error in XPath transform: " + expr, e);
        }
        return result;
    }

    /**
     * Returns the node Xalan evaluates for n. Xalan knows only the nodes of the document tree, so
     * a namespace node made for the node-set goes by its owner element, and it joins adjacent
     * text and CDATA nodes into one text node, known by its first part.
     */
    private static Node contextOf(Node n) {
        // A namespace node built for the node-set is not the attribute node its owner holds under
        // that name. For it, getAttributeNode returns the real node or null, never n, so the owner
        // element is evaluated instead.
        if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            Element owner = ((Attr) n).getOwnerElement();
            if (owner != null && owner.getAttributeNode(n.getNodeName()) != n)
                return owner;
        } else if (isText(n)) {
            // Walks back to the first of a run of adjacent text and CDATA siblings: for text,
            // CDATA, text, the last part maps to the first.
            while (n.getPreviousSibling() != null && isText(n.getPreviousSibling()))
                n = n.getPreviousSibling();
        }
        return n;
    }

    private static boolean isText(Node n) {
        return n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    /**
     * Returns root's subtree in document order, each element followed by its namespace nodes and
     * then its other attributes; a document gives its children.
     */
    public static NodeList toNodeset(Node root, Node excluded, boolean withComments) {
        // The excluded node and its whole subtree are left out.
        NodeListImpl list = new NodeListImpl();
        addNodes(root, excluded, withComments, list);
        return list;
    }

    private static void addNodes(Node n, Node excluded, boolean withComments, NodeListImpl list) {
        // Returning here also skips every descendant of the excluded node.
        if (n == null || n == excluded)
            return;

        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                list.add(n);
                // Namespace nodes come straight after their element and before its ordinary
                // attributes.
                Enumeration ns = Canonicalizer.collectNSNodesInAncestors(n, true).elements();
                while (ns.hasMoreElements()) {
                    list.add((Node) ns.nextElement());
                }
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String name = attrs.item(i).getNodeName();
                    // xmlns attributes are skipped here because the namespace nodes above already
                    // stand for them.
                    if (!name.equals(Canonicalizer.S_XMLNS) && !name.startsWith(Canonicalizer.S_XMLNS + ":"))
                        list.add(attrs.item(i));
                }
                addChildren(n, excluded, withComments, list);
                break;
            case Node.DOCUMENT_NODE:
            // Neither the document nor an entity reference is listed itself; only their children
            // are.
            case Node.ENTITY_REFERENCE_NODE:
                addChildren(n, excluded, withComments, list);
                break;
            case Node.COMMENT_NODE:
                // Comments are listed only when asked for. Node types with no case here, such as a
                // document type, are dropped.
                if (withComments)
                    list.add(n);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                list.add(n);
                break;
        }
    }

    private static void addChildren(Node n, Node excluded, boolean withComments, NodeListImpl list) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            addNodes(c, excluded, withComments, list);
        }
    }
}
