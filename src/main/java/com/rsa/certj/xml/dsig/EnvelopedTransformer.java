/*
 * Applies the enveloped signature transform: it drops from a node-set every node inside the
 * Signature element that encloses this transform's Transform element. setEnvelopedExpNode must be
 * called first. The Signature is found by walking up the parents to the first node whose local
 * name is Signature; the namespace is not checked. An attribute counts as inside when its owner
 * element does. The byte form of the transform is refused, since locating the Signature needs the
 * document's own nodes.
 */
package com.rsa.certj.xml.dsig;

import com.rsa.certj.xml.NodeListImpl;
import com.rsa.certj.xml.Transformer;
import com.rsa.certj.xml.XMLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The enveloped signature transform: drops the Signature element that holds the transform.
 */
public class EnvelopedTransformer extends Transformer {

    private String transformAlgorithm = ENVELOPED_SIGNATURE_LIST[0];
    private Node envelopedExpNode;

    public EnvelopedTransformer() {
    }

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algorithm) throws XMLException {
        // Either of the first two URIs in ENVELOPED_SIGNATURE_LIST is accepted.
        if (!ENVELOPED_SIGNATURE_LIST[0].equals(algorithm) && !ENVELOPED_SIGNATURE_LIST[1].equals(algorithm)) {
            throw new XMLException("Not an enveloped signature transform: " + algorithm);
        }
        transformAlgorithm = algorithm;
    }

    /**
     * Sets the Transform element of this transform, inside the Signature to be left out.
     */
    public void setEnvelopedExpNode(Node transformElement) {
        this.envelopedExpNode = transformElement;
    }

    public byte[] performTransformation(byte[] input, int in_off, int in_len) throws XMLException {
        // Always fails: a byte stream has no nodes to match against the Signature element.
        throw new XMLException("The enveloped signature transform needs a node-set of the document");
    }

    public NodeList performTransformation(NodeList nodes) throws XMLException {
        if (nodes == null)
            return null;

        Node signature = envelopedExpNode;
        // Searches upward from the Transform element; a prefix such as "ds:Signature" still
        // matches.
        while (signature != null && !localName(signature).equals("Signature")) {
            signature = signature.getParentNode();
        }
        if (signature == null) {
            // Also raised when no Transform element was set.
            throw new XMLException("No Signature element encloses the enveloped signature transform");
        }

        NodeListImpl result = new NodeListImpl();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Removes the Signature element itself together with all its descendants and their
            // attributes.
            if (!isInside(nodes.item(i), signature))
                result.add(nodes.item(i));
        }
        return result;
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static boolean isInside(Node n, Node signature) {
        while (n != null) {
            if (n == signature)
                return true;
            // Attributes have no parent node, so the walk goes up through the owner element.
            n = (n.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) n).getOwnerElement() : n.getParentNode();
        }
        return false;
    }
}
