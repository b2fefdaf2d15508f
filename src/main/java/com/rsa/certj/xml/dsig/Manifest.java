/*
 * Holds the Id and the ordered references of a Manifest element, so it can be parsed from XML,
 * generated into XML, digested and verified. processReferences fills in only the digests that are
 * missing, so digests already set stay as they are. Generation uses the signature's namespace and
 * prefix, and parsing keeps only the direct Reference children in the namespace it is given.
 * verify checks every reference even after one fails, so each reason buffer gets written, and
 * returns false if any reference failed.
 */
package com.rsa.certj.xml.dsig;

import com.rsa.certj.xml.XMLException;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Manifest: a list of references that a Manifest-type reference of a signature points to.
 */
public class Manifest implements Serializable {

    private String id;
    /**
     * The Reference objects, in document and insertion order.
     */
    private Vector references = new Vector();

    public Manifest() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addReference(Reference reference) {
        // A null reference is ignored.
        if (reference != null) {
            references.addElement(reference);
        }
    }

    public Reference[] getReferences() {
        // The array is new on each call, but the Reference objects in it are shared with this
        // manifest.
        Reference array[] = new Reference[references.size()];
        references.copyInto(array);
        return array;
    }

    /**
     * Reads the Id and the Reference children of a Manifest element.
     */
    public void parseManifest(Element manifestElement, String namespace) throws XMLException {
        if (manifestElement == null) {
            throw new XMLException("Error in parsing manifest: manifest is null");
        }

        // When there is no Id attribute, the id set earlier is kept.
        if (manifestElement.hasAttribute("Id")) {
            id = manifestElement.getAttribute("Id");
        }

        // Cleared first so that parsing again does not add the references twice.
        references.removeAllElements();
        for (Node n = manifestElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            String ns = n.getNamespaceURI();
            // Only direct element children named Reference count. A null namespace matches only
            // elements with no namespace, and any other child is ignored.
            if (n.getNodeType() == Node.ELEMENT_NODE && "Reference".equals(n.getLocalName())
                && (namespace == null ? ns == null : namespace.equals(ns))) {
                Reference reference = new Reference();
                reference.parseReference((Element) n, namespace);
                references.addElement(reference);
            }
        }
    }

    public Element generateManifestElement(XMLSignature signature, Document doc) throws XMLException {
        String prefix = signature.getNamespacePrefix();
        // A prefix of "ds" gives "ds:Manifest", and a null prefix gives just "Manifest".
        String prefix1 = (prefix == null) ? "" : prefix + ":";

        Element manifestEl = doc.createElementNS(signature.getXMLNamespace(), prefix1 + "Manifest");
        if (id != null) {
            manifestEl.setAttribute("Id", id);
        }

        for (int i = 0; i < references.size(); i++) {
            manifestEl.appendChild(((Reference) references.elementAt(i)).generateReferenceElement(signature, doc));
        }
        return manifestEl;
    }

    /**
     * Computes the digest value of each reference that has none yet.
     */
    public void processReferences(Node doc, String prefix, String namespace) throws XMLException {
        for (int i = 0; i < references.size(); i++) {
            Reference reference = (Reference) references.elementAt(i);
            // References that already have a digest value are left unchanged.
            if (reference.getDigestValue() == null) {
                reference.makeDigestValue(doc, false, prefix, namespace);
            }
        }
    }

    /**
     * Verifies every reference, its reason going to reasons[i] where given; true when all hold.
     */
    public boolean verify(XMLSignature signature, StringBuffer[] reasons) throws XMLException {
        boolean valid = true;
        for (int i = 0; i < references.size(); i++) {
            // reasons may be null or shorter than the list; a reference without a slot gets a null
            // buffer.
            StringBuffer reason = (reasons != null && i < reasons.length) ? reasons[i] : null;
            // There is no early return, so every reference is verified and every given reason
            // buffer is filled.
            if (!((Reference) references.elementAt(i)).verify(signature, reason)) {
                valid = false;
            }
        }
        return valid;
    }
}
