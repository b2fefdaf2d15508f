/*
 * Turns the two supported same-document XPointers into node-sets, keeping comments: #xpointer(/)
 * gives the whole document, and #xpointer(id('X')) gives the subtree of the element that
 * Reference.resolveId finds for X. Any other form raises an XMLException.
 */
package com.rsa.certj.xml;

import com.rsa.certj.xml.dsig.Reference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resolves the same-document XPointers #xpointer(/) and #xpointer(id('X')) to node-sets.
 */
public final class XPointerHandler {

    private static final String ID_START = "#xpointer(id(";

    private XPointerHandler() {
    }

    public static NodeList processXPointer(Node doc, String uri) throws XMLException {
        if (doc == null || uri == null) {
            throw new XMLException("Can't process XPointer: document or URI is null");
        }
        // Any node of the document may be passed, because its owner document is used.
        Node document = (doc.getNodeType() == Node.DOCUMENT_NODE) ? doc : doc.getOwnerDocument();

        if (uri.equals("#xpointer(/)")) {
            return XPATHTransformer.toNodeset(document, null, true);
        }

        if (uri.startsWith(ID_START) && uri.endsWith("))")) {
            // "#xpointer(id('x1'))" gives "'x1'", which has length 4 and a matching quote at each
            // end, so the Id is x1.
            String quoted = uri.substring(ID_START.length(), uri.length() - 2);
            int len = quoted.length();
            // A mismatched quote, or a value shorter than two characters, falls through to the
            // unsupported error.
            if (len >= 2 && (quoted.charAt(0) == '\'' || quoted.charAt(0) == '"') && quoted.charAt(len - 1) == quoted.charAt(0)) {
                Element el = Reference.resolveId(document, quoted.substring(1, len - 1));
                if (el == null) {
                    throw new XMLException("No element with Id in XPointer: " + uri);
                }
                return XPATHTransformer.toNodeset(el, null, true);
            }
        }

        throw new XMLException("Not supported XPointer: " + uri);
    }
}
