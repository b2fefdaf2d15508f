/*
 * Performs Canonical XML on a byte stream, choosing whether comments are kept from which list
 * holds its algorithm URI. On a node-set it does nothing and leaves canonicalization to the
 * caller.
 */
package com.rsa.certj.xml;

import org.w3c.dom.NodeList;

/**
 * The Canonical XML transform, with or without comments as its URI says.
 */
public class C14NTransformer extends Transformer {

    /**
     * Starts as the first URI of C14N_LIST, the form without comments.
     */
    private String transformAlgorithm = C14N_LIST[0];

    public C14NTransformer() {
    }

    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    protected void setTransformAlgorithm(String algorithm) throws XMLException {
        // Any URI in either list is accepted.
        if (!listed(C14N_LIST, algorithm) && !listed(C14N_WITH_COMMENTS_LIST, algorithm)) {
            throw new XMLException("Not a canonicalization transform: " + algorithm);
        }
        transformAlgorithm = algorithm;
    }

    public byte[] performTransformation(byte[] input, int in_off, int in_len) throws XMLException {
        // Only a URI in C14N_WITH_COMMENTS_LIST keeps comments.
        boolean withComments = listed(C14N_WITH_COMMENTS_LIST, transformAlgorithm);
        return Canonicalizer.canonicalizeNodeset(ParserHandler.byteArrayToNode(input, in_off, in_len), withComments);
    }

    /**
     * Returns the nodes unchanged: the caller canonicalizes the final node-set.
     */
    public NodeList performTransformation(NodeList nodes) throws XMLException {
        return nodes;
    }

    private static boolean listed(String[] list, String uri) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(uri))
                return true;
        }
        return false;
    }
}
